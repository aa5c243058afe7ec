/*
 * Implements u575 to set an AppLovinAdClickListener on an AppLovinInterstitialAdDialog, taken as
 * the first and second arguments, and returns null.
 */
package velmetro;

import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAdClickListener;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

public final class InterstitialClickBinder implements u575 {
    public InterstitialClickBinder(InterstitialOwner owner) {
        this.interstitialOwner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallContext context) {
        InterstitialOwner owner = this.interstitialOwner;
        // Forces a null check on the owner before the casts; the owner is not otherwise used.
        owner.getClass();
        ((AppLovinInterstitialAdDialog) args.get(0)).setAdClickListener((AppLovinAdClickListener) args.get(1));
        return null;
    }

    public final InterstitialOwner interstitialOwner;
}
