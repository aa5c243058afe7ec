package prefs;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;

import com.quarinex.scanner.MainApp;

import settings.AppSettings;

/** What the app remembers about its own running: process mode and the gallery hint. */
public final class AppPreferences {
    private static final String KEY_MULTIPLE_GALLERY_IMAGES = "multiple_gallery_images_count";
    private static final AppPreferences INSTANCE = new AppPreferences();

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
    }

    /** The same stored value as AppSettings.isMainProcessMode(), which picks the classification service. */
    public boolean isMainProcessClassification() {
        return prefs().getBoolean(AppSettings.KEY_MAIN_PROCESS_MODE, false);
    }

    public void setMainProcessClassification(boolean mainProcess) {
        prefs().edit().putBoolean(AppSettings.KEY_MAIN_PROCESS_MODE, mainProcess).commit();
    }

    /** Name and id of this process, for error reports. */
    public String getProcessInfo() {
        String name = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : "?";
        return name + " (pid " + Process.myPid() + ", main process mode " + isMainProcessClassification() + ")";
    }

    /** Counts scans of several gallery images at once. */
    public void onMultipleGalleryImages() {
        prefs().edit().putInt(KEY_MULTIPLE_GALLERY_IMAGES, prefs().getInt(KEY_MULTIPLE_GALLERY_IMAGES, 0) + 1).apply();
    }

    /** Someone who already scans several gallery images at once needs no hint on gallery images. */
    public boolean isGalleryHintDisabled() {
        return prefs().getInt(KEY_MULTIPLE_GALLERY_IMAGES, 0) > 0;
    }
}
