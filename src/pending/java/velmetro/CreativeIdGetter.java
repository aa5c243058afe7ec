/*
 * Returns the creative id of the Mintegral CampaignEx given as the first argument.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;
import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.util.ArrayList;

public final class CreativeIdGetter implements u575 {
    public final MintegralRegistry owner;

    public CreativeIdGetter(MintegralRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallChain chain) {
        return ((CampaignEx) args.get(0)).getCreativeId();
    }
}
