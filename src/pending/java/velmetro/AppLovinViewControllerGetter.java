/*
 * Returns the view controller of the AppLovinAdView given as the first argument, with no checks on
 * the argument list.
 */
package velmetro;

import com.applovin.adview.AppLovinAdView;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

public final class AppLovinViewControllerGetter implements u575 {
    public final AppLovinRegistry owner;

    public AppLovinViewControllerGetter(AppLovinRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList params, CallChain interceptorCallback) {
        return ((AppLovinAdView) params.get(0)).getAdViewController();
    }
}
