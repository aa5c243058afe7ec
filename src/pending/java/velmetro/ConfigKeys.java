package velmetro;

import com.ironsource.adqualitysdk.sdk.StringFog;

public final class ConfigKeys {

    public final String firstKey = StringFog.decrypt("", "");

    public final String secondKey = StringFog.decrypt("", "");

    public final String thirdKey = StringFog.decrypt("", "");

    public final String fourthKey = StringFog.decrypt("", "");

    static {
        // Decoded once when the class loads; the result is not kept.
        StringFog.decrypt("", "");
    }
}
