/*
 * Describes the IronSourceAdQuality SDK as a BaseModule: name and version come from
 * StringFog.decrypt, the SDK class is IronSourceAdQuality, and the registry is an IronSourceBridge
 * built from a decrypted string.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.adqualitysdk.sdk.StringFog;

public final class IronSourceAdQualityModule extends BaseModule {

    @Override
    public final String getName() {
        return StringFog.decrypt("",
                "");
    }

    @Override
    public final String getVersion() {
        return StringFog.decrypt("", "");
    }

    @Override
    public final Class getSdkClass() {
        return IronSourceAdQuality.class;
    }

    @Override
    public final BaseRegistry createRegistry() {
        // Each call builds a new bridge instead of reusing one.
        return new IronSourceBridge(StringFog.decrypt("", ""));
    }
}
