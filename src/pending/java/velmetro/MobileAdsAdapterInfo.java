/*
 * Describes the MobileAds adapter. createAdapter picks the registry type depending on whether a
 * class lookup succeeds.
 */
package velmetro;

import com.google.android.gms.ads.MobileAds;
import com.ironsource.adqualitysdk.sdk.StringFog;

public final class MobileAdsAdapterInfo extends SdkAdapterInfo {

    @Override
    public final String getAdapterName() {
        return StringFog.decrypt("", "");
    }

    @Override
    public final Class getSdkClass() {
        return MobileAds.class;
    }

    @Override
    public final String getSdkId() {
        return StringFog.decrypt("", "");
    }

    @Override
    public final BaseRegistry createAdapter() {
        // A Throwable from the lookup selects MobileAdsFallbackRegistry. Otherwise, including when
        // no lookup is attempted, MobileAdsRegistry is built.
        try {
            if (ClassProbe.class.getName().equals("")) {
                Class.forName(StringFog.decrypt("", ""));
            }
        } catch (Throwable th) {
            // The class lookup failed, so the fallback registry is used.
            return new MobileAdsFallbackRegistry(StringFog.decrypt("", ""));
        }
        return new MobileAdsRegistry(StringFog.decrypt("", ""));
    }
}
