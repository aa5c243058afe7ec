/*
 * Implements u575 by returning the advertiser view of the NativeAdView at index 0, read through
 * ArgUtils.get with the expected class.
 */
package velmetro;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class AdvertiserViewResolver implements u575 {
    public AdvertiserViewResolver(AdViewHolder owner) {
        this.adViewOwner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallContext context) {
        AdViewHolder owner = this.adViewOwner;
        // Only throws if the holder is null; the holder plays no other part in the result.
        owner.getClass();
        NativeAdView view = (NativeAdView) ArgUtils.get(args, 0, NativeAdView.class);

        return view.getAdvertiserView();
    }

    public final AdViewHolder adViewOwner;
}
