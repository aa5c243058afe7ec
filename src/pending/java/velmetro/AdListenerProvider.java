/*
 * Handles a call whose first argument, fetched through ArgUtils.getArg as an AdView, by returning
 * the ad listener currently set on that view.
 */
package velmetro;

import com.google.android.gms.ads.AdView;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

public final class AdListenerProvider implements u575 {

    public final MobileAdsFallbackRegistry provider;

    public AdListenerProvider(MobileAdsFallbackRegistry provider) {
        this.provider = provider;
    }

    @Override
    public final Object a(ArrayList args, CallChain call) {
        return ((AdView) ArgUtils.getArg(args, 0, AdView.class)).getAdListener();
    }
}
