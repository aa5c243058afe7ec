package util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quarinex.scanner.MainApp;

/** The installed app's version. */
public class AppInfo {
    public static AppInfo instance = new AppInfo();
    private String versionName = "";
    private long versionCode;

    public static AppInfo getInstance() {
        return instance;
    }

    /** Reads the installed version from the package manager. */
    public static void update() {
        try {
            PackageInfo info = MainApp.getAppContext().getPackageManager()
                    .getPackageInfo(MainApp.getAppPackageName(), 0);
            instance.versionName = info.versionName == null ? "" : info.versionName;
            instance.versionCode = info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }
    }

    /** Read on first use too: a screen restored after the process died comes before MainActivity's update(). */
    public String getVersionName() {
        if (versionCode == 0) update();
        return versionName;
    }

    public long getVersionCode() {
        if (versionCode == 0) update();
        return versionCode;
    }

    /** The version without its patch part, e.g. "3.2" for "3.2.1". */
    public String getVersionShortCode() {
        String[] parts = versionName.split("\\.");
        return parts.length >= 2 ? parts[0] + "." + parts[1] : versionName;
    }
}
