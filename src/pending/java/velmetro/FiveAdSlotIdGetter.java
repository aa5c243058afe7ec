/*
 * Returns the slot id of the FiveAdInterface object given as the first argument.
 */
package velmetro;

import com.five_corp.ad.FiveAdInterface;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

public final class FiveAdSlotIdGetter implements u575 {

    public final FiveAdRegistry owner;

    public FiveAdSlotIdGetter(FiveAdRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList params, CallChain chain) {
        return ((FiveAdInterface) params.get(0)).getSlotId();
    }
}
