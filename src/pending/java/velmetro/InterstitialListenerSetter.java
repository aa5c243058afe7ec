/*
 * Installs the listener from the first argument through the static Interstitial setter, which
 * takes no ad instance, and returns null.
 */
package velmetro;

import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

public final class InterstitialListenerSetter implements u575 {

    public final FairBidRegistry owner;

    public InterstitialListenerSetter(FairBidRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallChain chain) {
        Interstitial.setInterstitialListener((InterstitialListener) args.get(0));
        return null;
    }
}
