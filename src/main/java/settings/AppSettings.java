package settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.MainApp;

import billing.BillingManager;

/** The user's settings (kept in the default shared preferences) and the app's links and share texts. */
public class AppSettings {
    public static final String KEY_OFFLINE_MODE = "offline_mode";
    public static final String KEY_SHOW_ALL_BREEDS = "show_all_breeds";
    public static final String KEY_MAIN_PROCESS_MODE = "main_process_mode";
    public static final String KEY_SEEN_SHOPPING = "seen_shopping";

    public static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    public static AppSettings get() {
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
    }

    private void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** Classification on the device; only while the purchases unlock it. */
    public boolean isOfflineModeEnabled() {
        return prefs().getBoolean(KEY_OFFLINE_MODE, false) && BillingManager.entitlements().isOfflineModeUnlocked();
    }

    public void setOfflineModeEnabled(boolean enabled) {
        put(KEY_OFFLINE_MODE, enabled);
    }

    /** Results list every recognized breed, not only the likely ones. */
    public boolean isShowAllBreeds() {
        return prefs().getBoolean(KEY_SHOW_ALL_BREEDS, false);
    }

    public void setShowAllBreeds(boolean showAll) {
        put(KEY_SHOW_ALL_BREEDS, showAll);
    }

    /** Classification runs in the app's own process instead of the service's process. */
    public boolean isMainProcessMode() {
        return prefs().getBoolean(KEY_MAIN_PROCESS_MODE, false);
    }

    public boolean hasSeenShopping() {
        return prefs().getBoolean(KEY_SEEN_SHOPPING, false);
    }

    public void setSeenShopping(boolean seen) {
        put(KEY_SEEN_SHOPPING, seen);
    }

    /** The app's page in the store. */
    public String getDownloadLink() {
        return "https://play.google.com/store/apps/details?id=" + MainApp.getAppPackageName();
    }

    /** What goes with a shared link. */
    public String getTextForShare() {
        return MainApp.getAppContext().getString(R.string.text_for_share, getDownloadLink());
    }

    /** The answers to "the image shows" on the result feedback screen; the first one is the default. */
    public com.quarinex.scanner.activities.ResultFeedbackActivity.ImageShowOption[] getImageShowOptions() {
        int[][] options = {{com.quarinex.horsescanner.R.string.image_shows_horse, 505}, {com.quarinex.horsescanner.R.string.image_shows_dog, 501},
                {com.quarinex.horsescanner.R.string.image_shows_cat, 503}, {com.quarinex.horsescanner.R.string.image_shows_human, 502},
                {com.quarinex.horsescanner.R.string.image_shows_nothing, 504}};
        com.quarinex.scanner.activities.ResultFeedbackActivity.ImageShowOption[] result =
                new com.quarinex.scanner.activities.ResultFeedbackActivity.ImageShowOption[options.length];
        for (int i = 0; i < options.length; i++) {
            result[i] = new com.quarinex.scanner.activities.ResultFeedbackActivity.ImageShowOption(options[i][0], options[i][1]);
        }
        return result;
    }
}
