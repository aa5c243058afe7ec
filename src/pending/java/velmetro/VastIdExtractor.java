/*
 * Callback that reads the first list argument as Smaato VAST creative data and returns its id
 * field; an empty list or another element type throws.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;
import com.smaato.sdk.video.vast.model.VastScenarioCreativeData;

import java.util.ArrayList;

public final class VastIdExtractor implements u575
{
    public final SmaatoVastAdapter owner;

    public VastIdExtractor(SmaatoVastAdapter owner)
    {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList arrayList, CallContext context)
    {
        return ((VastScenarioCreativeData) arrayList.get(0)).id;
    }
}
