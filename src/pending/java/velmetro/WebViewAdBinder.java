/*
 * Abstract renderer that ties an ad object's WebViews to an AdState and then hands them to the
 * base fillAdView. loadAd creates or reuses the state, clears bindings from the previous load,
 * copies the current settings into it, then gathers WebViews from the subclass and an optional
 * provider. Found views are attached either at once or through a task posted to the main thread;
 * when none are found the container is watched for layout changes instead. Subclasses supply the
 * state, its config, the container view and the WebView search; getSessionId and dispatchEvent
 * require that loadAd has already run for the ad.
 */
package velmetro;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.ironsource.adqualitysdk.sdk.i.u14f7;
import com.ironsource.adqualitysdk.sdk.i.u1e39;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

abstract public class WebViewAdBinder extends BaseAdRenderer
{
    /**
     * Used only when settings.statePerAd is false, so all ads then share one state and each load
     * replaces it.
     */
    public AdState currentState;
    public AdProvider provider;
    /**
     * Used when settings.statePerAd is true; the WeakHashMap holds ad objects weakly, so an entry
     * goes away once its ad object is otherwise unreachable.
     */
    public final WeakHashMap statesByTarget = new WeakHashMap();
    /**
     * Settings are read anew on each loadAd, so changes take effect on the next load rather than
     * on bindings already made.
     */
    public AdSettings settings = new AdSettings();

    static
    {
        StringFog.decrypt("", "");
    }

    public WebViewAdBinder(AdProvider adProvider)
    {
        this.provider = adProvider;
    }

    // Lets helper classes reach the superclass implementation of fillAdView
    public static void callSuperFillAdView(WebViewAdBinder binder, JSONObject metaInfo, WebView webView, Object container)
    {
        // Routes through the private superFillAdView so that the base renderer's fillAdView runs,
        // not this class's override, which forwards to bindWebView.
        binder.superFillAdView(metaInfo, webView, container);
    }

    @Override
    public final void fillAdView(JSONObject metaInfo, View webView, Object container)
    {
        // The view must be a WebView; any other View throws ClassCastException.
        bindWebView(metaInfo, (WebView) webView, container);
    }

    @Override
    public final String getSessionId(Object adObject)
    {
        // Throws NullPointerException if loadAd has not yet created a state for this ad.
        return getStateFor(adObject).sessionId;
    }

    public final void dispatchEvent(Object adObject)
    {
        JSONObject metaInfo = new JSONObject();
        WebViewBinding binding = getStateFor(adObject).currentBinding;
        // With no current binding a null view is reported; the state must exist or this throws.
        reportEvent(metaInfo, binding != null ? (WebView) binding.target.reference.get() : null, adObject);
    }

    public final AdState getStateFor(Object mAdObject)
    {
        // With per-ad state the map lookup returns null for an ad never loaded; otherwise the
        // single current state is returned for every ad.
        return settings.statePerAd ? (AdState) statesByTarget.get(mAdObject) : currentState;
    }

    public final void attachWebViews(Object adObject, ArrayList views)
    {
        AdState adState = getStateFor(adObject);
        int size = views.size();
        for (int i = 0; i < size; i++)
        {
            // Each view is attached in list order to the one state.
            adState.attachWebView((WebView) views.get(i));
        }

        // Replaces the session id set by loadAd with the hex hash of the first view; for example a
        // hashCode of 255 becomes "ff". An empty list throws here, which loadAd avoids by calling
        // only with views present.
        if (settings.useViewHashAsId)
        {
            getStateFor(adObject).sessionId = Integer.toHexString(((WebView) views.get(0)).hashCode());
        }
    }

    public final void loadAd(JSONObject metaInfo, Object adObject, String sessionId)
    {
        boolean scriptInline = false;
        // Injection needs both the flag and a non-empty script.
        boolean injectionEnabled = settings.injectionEnabled && (!TextUtils.isEmpty(settings.script));
        AdState adState = getStateFor(adObject);
        // A new state and its config are created only on the first load for an ad; later loads
        // reuse both.
        if (adState == null)
        {
            adState = createState();
            if (settings.statePerAd)
            {
                this.statesByTarget.put(adObject, adState);
            }
            else
            {
                currentState = adState;
            }
            adState.config = createConfig();
        }

        // Detach everything bound during a previous load
        Iterator iterator = adState.bindings.keySet().iterator();
        while (iterator.hasNext())
        {
            View view = (WebView) iterator.next();
            // The state itself is registered as the layout listener, and each recorded listener is
            // also removed from that view's binding, so a reload does not leave callbacks
            // registered twice.
            view.removeOnLayoutChangeListener(adState);
            WebViewBinding binding = (WebViewBinding) adState.bindings.get(view);
            ArrayList listeners = adState.listeners;
            int size = listeners.size();
            for (int i = 0; i < size; i++)
            {
                binding.listeners.remove((u14f7) listeners.get(i));
            }
        }
        // Cleared only after the loop, which still needs the listener list to unhook each binding.
        adState.listeners.clear();
        adState.currentBinding = null;
        adState.bindings.clear();

        String script = settings.script;
        List scriptParams = settings.scriptParams;
        boolean extendedMode = settings.extendedMode;
        if (settings.scriptInline)
        {
            scriptInline = true;
        }

        adState.injectionEnabled = injectionEnabled;
        adState.scriptConfig = new ScriptConfig(script, scriptInline);
        adState.extendedMode = extendedMode;
        adState.scriptParams = scriptParams;
        // Stored on every load, even when no WebView is later found.
        adState.sessionId = sessionId;

        if (!settings.trackWebViews)
        {
            // Without WebView tracking the base fillAdView runs at once with no view.
            super.fillAdView(metaInfo, null, adObject);
        }
        else
        {
            ArrayList collectedViews = new ArrayList();
            collectWebViews(adObject, collectedViews);

            List providedViews = new ArrayList();

            if (provider != null)
            {
                try
                {
                    // The provider is called with the ad object and its result is cast to a List;
                    // any exception is logged with the provider's name and counts as no provided
                    // views.
                    providedViews = (List) provider.invoker.invoke(provider.target.instance, provider.target, Collections.singletonList(adObject)).value;
                }
                catch (Exception e)
                {
                    WarningLog.log(StringFog.decrypt("", ""), StringFog.decrypt("", "") + provider.name);
                    providedViews = null;
                }
            }

            String sharedValue = SharedConstants.value;

            // The set removes views found by both the subclass and the provider; HashSet order is
            // unspecified, so which view comes first, and thus gives the hash id and reaches
            // fillAdView, is not the collection order.
            Set uniqueViews = new HashSet(collectedViews);
            if (providedViews != null)
            {
                uniqueViews.addAll(providedViews);
            }

            ArrayList webViews = new ArrayList(uniqueViews);
            // The container gets a new layout listener on each load that qualifies, when no view
            // was found or when alwaysWatchLayout is set.
            if (webViews.isEmpty() || settings.alwaysWatchLayout)
            {
                View containerView = findContainerView(adObject);
                if (containerView != null)
                {
                    containerView.addOnLayoutChangeListener(new ContainerLayoutListener(this, adObject));
                }

                if (webViews.isEmpty())
                {
                    // With no views the base fillAdView runs with a null view and loading stops.
                    super.fillAdView(metaInfo, null, adObject);
                    return;
                }
            }

            // Attached and filled directly on the calling thread; otherwise the same arguments go
            // to a task on the main thread handler and loadAd returns before they are attached.
            if (!settings.postToMainThread)
            {
                attachWebViews(adObject, webViews);
                super.fillAdView(metaInfo, (WebView) webViews.get(0), adObject);
            }
            else
            {
                MainThread.handler.post(new AttachWebViewsTask(this, adObject, webViews, metaInfo));
            }
        }
    }

    /**
     * Called only when no state exists yet for the ad.
     */
    abstract public AdState createState();

    abstract public View findContainerView(Object adObject);

    /**
     * Called right after createState, once per new state.
     */
    abstract public u1e39 createConfig();

    /**
     * Must add found WebViews to the list; later code casts each entry to WebView.
     */
    abstract public void collectWebViews(Object adObject, ArrayList arrayList);

    private void superFillAdView(JSONObject metaInfo, View webView, Object container)
    {
        super.fillAdView(metaInfo, webView, container);
    }
}
