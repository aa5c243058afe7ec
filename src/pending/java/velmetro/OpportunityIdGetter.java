/*
 * Returns the opportunity id of the Unity Ads AdObject given as the first argument.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;
import com.unity3d.ads.core.data.model.AdObject;

import java.util.ArrayList;

public final class OpportunityIdGetter implements u575 {
    public final UnityAdsRegistry owner;

    public OpportunityIdGetter(UnityAdsRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallChain chain) {
        return ((AdObject) args.get(0)).getOpportunityId();
    }
}
