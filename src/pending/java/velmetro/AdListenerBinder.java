/*
 * Implements the u575 call shape to attach an AdListener to an AdManagerAdView, taking both from
 * the argument list by position and type, and returns null.
 */
package velmetro;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public final class AdListenerBinder implements u575 {
    public AdListenerBinder(AdViewHolder owner) {
        this.adViewHolder = owner;
    }

    @Override
    public final Object a(ArrayList args, CallContext context) {

        AdViewHolder owner = this.adViewHolder;
        // Calling getClass() on the holder only forces a NullPointerException if it is null; its
        // result is unused.
        owner.getClass();
        // Index 0 must hold the AdManagerAdView and index 1 the AdListener, both read through
        // ArgUtils.get with the expected class.
        AdManagerAdView adView = (AdManagerAdView) ArgUtils.get(args, 0, AdManagerAdView.class);

        owner = this.adViewHolder;
        owner.getClass();
        AdListener listener = (AdListener) ArgUtils.get(args, 1, AdListener.class);

        adView.setAdListener(listener);

        return null;
    }

    public final AdViewHolder adViewHolder;
}
