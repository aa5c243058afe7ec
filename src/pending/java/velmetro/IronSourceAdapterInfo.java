/*
 * Describes the IronSource adapter. Its name and id are decoded strings, getSdkClass returns
 * IronSource.class, and createAdapter builds a new IronSourceRegistry on each call.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.ironsource.mediationsdk.IronSource;

public final class IronSourceAdapterInfo extends SdkAdapterInfo {

    @Override
    public final String getAdapterName() {
        return StringFog.decrypt("", "");
    }

    @Override
    public final Class getSdkClass() {
        return IronSource.class;
    }

    @Override
    public final String getSdkId() {
        return StringFog.decrypt("", "");
    }

    @Override
    public final BaseRegistry createAdapter() {
        return new IronSourceRegistry(StringFog.decrypt("", ""));
    }
}
