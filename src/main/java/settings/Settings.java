package settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarinex.scanner.MainApp;

/** Settings of the scan itself. */
public final class Settings {
    private static final Settings INSTANCE = new Settings();

    private Settings() {
    }

    public static Settings getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
    }

    /** How many frames of a video are scanned. */
    public int getMaxFrames() {
        return Math.max(1, prefs().getInt("max_frames", 5));
    }
}
