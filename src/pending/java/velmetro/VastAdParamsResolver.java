/*
 * Implements u575 by returning getAdParams() of the AdParams given as the first argument; the held
 * VastAdOwner is only null-checked.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

import net.pubnative.lite.sdk.vpaid.response.AdParams;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class VastAdParamsResolver implements u575 {
    public VastAdParamsResolver(VastAdOwner vastAdOwner) {
        this.vastAdOwner = vastAdOwner;
    }

    @Override
    public final Object a(ArrayList args, CallContext context) {
        VastAdOwner owner = this.vastAdOwner;
        // A first argument of another type throws ClassCastException before the owner check runs.
        AdParams params = (AdParams) args.get(0);
        owner.getClass();
        return params.getAdParams();
    }

    public final VastAdOwner vastAdOwner;
}
