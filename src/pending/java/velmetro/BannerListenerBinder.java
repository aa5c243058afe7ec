/*
 * Implements u575 to set a BannerAdShowListener on a Moloco Banner, both taken by position from
 * the argument list, and returns null.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;
import com.moloco.sdk.publisher.Banner;
import com.moloco.sdk.publisher.BannerAdShowListener;

import java.util.ArrayList;

public final class BannerListenerBinder implements u575 {
    public BannerListenerBinder(MolocoBridgeRegistry owner) {
        this.molocoOwner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallContext context) {
        MolocoBridgeRegistry owner = this.molocoOwner;
        // Index 0 must be the Banner and index 1 the listener; both casts run before the owner
        // null check.
        Banner banner = (Banner) args.get(0);
        BannerAdShowListener listener = (BannerAdShowListener) args.get(1);
        owner.getClass();
        banner.setAdShowListener(listener);
        return null;
    }

    public final MolocoBridgeRegistry molocoOwner;
}
