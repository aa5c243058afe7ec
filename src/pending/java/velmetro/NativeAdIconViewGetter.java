/*
 * Returns the icon view of the NativeAdView fetched through ArgUtils.getArg as argument 0 with its
 * expected class.
 */
package velmetro;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

public final class NativeAdIconViewGetter implements u575 {

    public final MobileAdsFallbackRegistry owner;

    public NativeAdIconViewGetter(MobileAdsFallbackRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallChain chain) {
        Class<NativeAdView> type = NativeAdView.class;
        return ((NativeAdView) ArgUtils.getArg(args, 0, type)).getIconView();
    }
}
