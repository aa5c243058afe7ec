/*
 * Receives WebView callbacks through the u14f7 interface and routes them to the owning AdState.
 * Content loads are posted to the Dispatcher as a ContentLoadTask. Bridge messages of the form
 * event?params are decoded to JSON and passed to the AdState handler that matches the event name.
 * Plain messages handed to d are wrapped in an action object and sent back through sendAction.
 */
package velmetro;

import android.webkit.WebView;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.ironsource.adqualitysdk.sdk.i.u14f7;

import java.lang.ref.Reference;

import org.json.JSONObject;

public final class AdWebViewClient implements u14f7 {
    public final AdState owner;

    public AdWebViewClient(AdState adState) {
        this.owner = adState;
    }

    /**
     * Nothing is loaded on the calling thread. This client, the view, the data and the flag go to
     * a ContentLoadTask that the Dispatcher runs later.
     */
    @Override
    public final void a(WebView webView, String data, boolean flag) {
        Dispatcher.post(new ContentLoadTask(this, webView, data, flag));
    }

    @Override
    public final void b(WebView webView) {
        this.owner.releaseWebView(webView);
    }

    /**
     * Splits at the first '?': "x?{}" gives the event "x" and the params "{}". Without a '?',
     * indexOf returns -1 and the first substring throws, uncaught here.
     */
    @Override
    public final void c(WebView webView, String webviewPrefix, String messageBody) {
        // Messages arrive as "<event>?<params>".
        String eventName = messageBody.substring(0, messageBody.indexOf(63));
        String eventParams = messageBody.substring(messageBody.indexOf(63) + 1);
        if (eventName.equals(StringFog.decrypt("", ""))) {
            this.owner.releaseWebView(webView);
        } else if (eventName.equals(StringFog.decrypt("", ""))) {
            // Each branch except the release branch decodes the params with AdState.parseMessage
            // and passes the context that contextFor returns for this view.
            JSONObject decoded = AdState.parseMessage(this.owner, eventParams);
            this.owner.handleReport(decoded, webView, this.owner.contextFor(webView));
        } else if (eventName.equals(StringFog.decrypt("", ""))) {
            JSONObject decoded = AdState.parseMessage(this.owner, eventParams);
            AdState adState = this.owner;
            AdSession session = adState.session;
            Reference reference;
            com.ironsource.adqualitysdk.sdk.i.C_2 adView;
            // If the session is missing, the reference is missing, or the reference has been
            // cleared, the ad view is null, and handleAdMessage is still called.
            if (session != null && (reference = session.binding.adReference) != null) {
                adView = (com.ironsource.adqualitysdk.sdk.i.C_2) reference.get();
            } else {
                adView = null;
            }
            adState.handleAdMessage(decoded, webView, adView, this.owner.contextFor(webView));
        } else if (eventName.equals(StringFog.decrypt("", ""))) {
            JSONObject decoded = AdState.parseMessage(this.owner, eventParams);
            // Only this event has BridgeKeys.removedField stripped from the decoded object before
            // handleEvent sees it.
            decoded.remove(BridgeKeys.removedField);
            this.owner.handleEvent(decoded, webView, this.owner.contextFor(webView));
        } else if (eventName.equals(StringFog.decrypt("", ""))) {
            JSONObject decoded = AdState.parseMessage(this.owner, eventParams);
            // optString gives empty text for absent keys, so a message without a source makes
            // reportMessage print nothing.
            String methodName = decoded.optString(StringFog.decrypt("", ""));
            String exceptionType = decoded.optString(StringFog.decrypt("", ""));
            String stateInfo = decoded.optString(StringFog.decrypt("", ""));
            String errorDetails = decoded.optString(StringFog.decrypt("", ""));
            try {
                AdLogger.reportMessage(methodName, exceptionType, stateInfo, errorDetails);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Builds {action: {payload: message, kind: defaultKind}} using BridgeKeys names and sends it
     * with this client. A JSON failure is logged with printLog false.
     */
    @Override
    public final void d(WebView webView, String message) {
        try {
            JSONObject log = new JSONObject();
            log.put(BridgeKeys.payload, message);
            log.put(BridgeKeys.kind, BridgeKeys.defaultKind);
            JSONObject actionParams = new JSONObject();
            actionParams.put(BridgeKeys.action, log);
            this.owner.sendAction(actionParams, webView, this, this.owner.contextFor(webView));
        } catch (Exception e) {
            AdLogger.logException(StringFog.decrypt("", ""), StringFog.decrypt("", ""), e, false);
        }
    }
}
