/*
 * Wraps a View.OnTouchListener so each touch is first passed to the u1525 handler and then to the
 * wrapped listener. Any Throwable from the handler is logged and swallowed, so the wrapped
 * listener still gets the event.
 */
package velmetro;

import android.view.MotionEvent;
import android.view.View;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.ironsource.adqualitysdk.sdk.i.u1525;

@SuppressWarnings("unchecked")
public final class TouchListenerWrapper extends ListenerWrapper implements View.OnTouchListener {
    public static final String logTag = StringFog.decrypt("", "");

    public TouchListenerWrapper(View.OnTouchListener delegate, u1525 touchHandler) {
        super(delegate);
        this.touchHandler = touchHandler;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        try {
            this.touchHandler.a(this, v, event);
        } catch (Throwable e) {
            AdLogger.logException(logTag, StringFog.decrypt("", ""), e,
                    false);
        }

        // With no wrapped listener the event is reported as not consumed, so the view's own
        // handling goes on.
        return this.listener != null ? ((View.OnTouchListener) this.listener).onTouch(v, event) : false;
    }

    public final u1525 touchHandler;
}
