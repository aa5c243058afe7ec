/*
 * Implements u575 by returning the ad params of the VideoAdController given as the first argument;
 * the held VastAdOwner is only null-checked through getClass().
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

import net.pubnative.lite.sdk.vpaid.VideoAdController;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class AdParamsResolver implements u575 {

    public AdParamsResolver(VastAdOwner vastAdOwner) {
        this.vastAdOwner = vastAdOwner;
    }

    @Override
    public final Object a(ArrayList args, CallContext context) {
        VastAdOwner owner = this.vastAdOwner;
        // The first argument is cast without a check, so any other type there throws
        // ClassCastException.
        VideoAdController controller = (VideoAdController) args.get(0);
        owner.getClass();
        return controller.getAdParams();
    }

    public final VastAdOwner vastAdOwner;
}
