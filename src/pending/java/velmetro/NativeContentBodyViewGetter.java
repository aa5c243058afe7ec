/*
 * Returns the body view of the NativeContentAdView fetched through ArgUtils.getArg as argument 0
 * with its expected class.
 */
package velmetro;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

public final class NativeContentBodyViewGetter implements u575 {
    public final MobileAdsFallbackRegistry owner;

    public NativeContentBodyViewGetter(MobileAdsFallbackRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallChain chain) {
        Class<NativeContentAdView> type = NativeContentAdView.class;
        return ((NativeContentAdView) ArgUtils.getArg(args, 0, type)).getBodyView();
    }
}
