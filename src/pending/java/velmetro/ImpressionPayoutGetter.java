/*
 * Returns the net payout from the FairBid ImpressionData given as the first argument.
 */
package velmetro;

import com.fyber.fairbid.ads.ImpressionData;
import com.ironsource.adqualitysdk.sdk.i.u575;

import java.util.ArrayList;

public final class ImpressionPayoutGetter implements u575 {

    public final FairBidRegistry owner;

    public ImpressionPayoutGetter(FairBidRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList args, CallChain callback) {
        return ((ImpressionData) args.get(0)).getNetPayout();
    }
}
