/*
 * Callback that marks its RequestQueue inactive by calling setActive(false) each time it is
 * invoked.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u1d0b;

public final class StopCallback implements u1d0b {
    public StopCallback(RequestQueue manager) {
        this.manager = manager;
    }

    @Override
    public final void a() {
        this.manager.setActive(false);
    }

    public final RequestQueue manager;
}
