/*
 * Returns, boxed as a Boolean, whether the AppLovinAd given as the first argument is a video ad.
 */
package velmetro;

import com.applovin.sdk.AppLovinAd;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

public final class AdVideoChecker implements u575 {

    public final AppLovinRegistry owner;

    public AdVideoChecker(AppLovinRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallChain chain) {
        return ((AppLovinAd) args.get(0)).isVideoAd();
    }
}
