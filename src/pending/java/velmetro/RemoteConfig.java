/*
 * Typed getters over a JSON config held by BaseConfig; each reads the json field under this
 * object's lock, then queries it with a default for a missing key. Defaults are 1000000 for max
 * size, 9850 for the poll interval, 40 for the retry count, 0 for timestamp and expiry, and
 * defaultSource for the source. getBlockedList merges an array from the ConfigSource with one from
 * this config.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteConfig extends BaseConfig {
    public static final String MAIN_KEY = StringFog.decrypt("", "");
    public static final String EXPIRY_KEY = StringFog.decrypt("", "");
    public static final String TIMESTAMP_KEY = StringFog.decrypt("", "");
    /**
     * 120 seconds converted to milliseconds, which is 120000.
     */
    public final int timeoutMs = (int) TimeUnit.SECONDS.toMillis(120L);
    public final String sourceKey = StringFog.decrypt("", "");
    public final String defaultSource = StringFog.decrypt("", "");

    public final int getMaxSize() {
        JSONObject json;
        // Only the reference read is locked; the JSONObject is queried after the lock is released.
        synchronized (this) {
            json = this.json;
        }
        return json.optInt(StringFog.decrypt("", ""), 1000000);
    }

    public RemoteConfig(ConfigSource cxt) {
        this.config = cxt;
    }

    public final String getSource() {
        JSONObject json;
        synchronized (this) {
            json = this.json;
        }
        JSONObject sourceJson = json.optJSONObject(StringFog.decrypt("", ""));
        // Falls back to defaultSource when the nested object is missing or lacks the key.
        return sourceJson != null ? sourceJson.optString(StringFog.decrypt("", ""), this.defaultSource) : this.defaultSource;
    }

    public final long getTimestamp() {
        JSONObject json;
        synchronized (this) {
            json = this.json;
        }
        return json.optLong(TIMESTAMP_KEY, 0L);
    }

    public final long getExpiry() {
        JSONObject json;
        synchronized (this) {
            json = this.json;
        }
        return json.optLong(EXPIRY_KEY, 0L);
    }

    public final int getPollIntervalMs() {
        // Only in debug mode can a config flag make the poll interval equal getMaxSize, 1000000 by
        // default; otherwise the interval key is read with default 9850.
        if (((SdkSettings) ServiceLocator.get()).debugEnabled) {
            JSONObject json;
            synchronized (this) {
                json = this.json;
            }
            if (json.optBoolean(StringFog.decrypt("", ""), false)) {
                return getMaxSize();
            }
        }
        return this.getJson().optInt(StringFog.decrypt("", ""), 9850);
    }

    public final int getRetryCount() {
        JSONObject json;
        synchronized (this) {
            json = this.json;
        }
        return json.optInt(StringFog.decrypt("", ""), 40);
    }

    public final List getBlockedList() {
        ConfigSource config = this.config;
        JSONObject sourceJson = config.json;
        String configKey = config.key;
        // Entries from the ConfigSource array come first, then this config's entries, with
        // duplicates kept; a missing array on either side adds nothing.
        List result = new ArrayList<>();
        JSONArray sourceArray = sourceJson.optJSONArray(configKey);
        if (sourceArray != null) {
            result = JsonUtils.toList(sourceArray);
        }

        JSONObject json;
        synchronized (this) {
            json = this.json;
        }
        String key = StringFog.decrypt("", "");
        List defaultList = new ArrayList<>();
        JSONArray blocked = json.optJSONArray(key);
        result.addAll(blocked != null ? JsonUtils.toList(blocked) : defaultList);
        return result;
    }
}
