/*
 * Subclasses Unity's WebViewApp to hold another WebViewApp and hand it back from a(); the AdOwner
 * and CallContext are only stored.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u1e1f;
import com.unity3d.services.core.webview.WebViewApp;

public final class WebViewAppHolder extends WebViewApp implements u1e1f {
    public WebViewAppHolder(AdOwner adOwner, WebViewApp app, CallContext callback) {
        this.adOwner = adOwner;
        this.app = app;
        this.callback = callback;
    }

    @Override
    public final Object a() {
        // Returns the wrapped app, not this instance.
        return this.app;
    }

    public final AdOwner adOwner;
    public final WebViewApp app;
    public final CallContext callback;
}
