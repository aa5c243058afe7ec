/*
 * Implements u575 by returning getAdType() of the CampaignEx given as the first argument; the held
 * CampaignOwner is only null-checked.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;
import com.mbridge.msdk.foundation.entity.CampaignEx;

import java.util.ArrayList;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class AdTypeResolver implements u575 {
    public AdTypeResolver(CampaignOwner owner) {
        this.campaignOwner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallContext context) {
        CampaignOwner owner = this.campaignOwner;
        // An argument of another type fails here with ClassCastException before the owner check
        // runs.
        CampaignEx campaign = (CampaignEx) args.get(0);
        owner.getClass();
        return campaign.getAdType();
    }

    public final CampaignOwner campaignOwner;
}
