/*
 * Callback that reads the first list argument as a Vungle Advertisement and returns its
 * downloadable URLs; an empty list throws IndexOutOfBoundsException and any other element type
 * throws ClassCastException.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u575;
import com.vungle.warren.model.Advertisement;

import java.util.ArrayList;

public final class DownloadUrlExtractor implements u575
{
    public final VungleAdapter owner;

    public DownloadUrlExtractor(VungleAdapter owner)
    {
        this.owner = owner;
    }

    @Override
    public final Object a(ArrayList arrayList, CallContext context)
    {
        return ((Advertisement) arrayList.get(0)).getDownloadableUrls();
    }
}
