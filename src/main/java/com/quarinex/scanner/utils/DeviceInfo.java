package com.quarinex.scanner.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quarinex.scanner.MainApp;

/** The device's ABI and the app's version, as sent to the inference server. */
public final class DeviceInfo {
    /** ABI-split builds put the ABI in front of the version code: ABI * 1,000,000 + short version code. */
    private static final int ABI_FACTOR = 1_000_000;

    private final String abi;
    private final long versionCode;
    private final String versionName;

    private DeviceInfo(Context context) {
        abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown";
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            // not installed as a package: version unknown
        }
        versionCode = info == null ? 0 : info.versionCode;
        versionName = info == null || info.versionName == null ? "unknown" : info.versionName;
    }

    public static DeviceInfo get() {
        return new DeviceInfo(MainApp.getAppContext());
    }

    /** The device, its system and the app's version, as attached to the user's messages. */
    public static String getDeviceInfo() {
        DeviceInfo info = get();
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                + "), " + info.abi + ", app " + info.versionName + " (" + info.versionCode + ")";
    }

    public String getAbi() {
        return abi;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public long getVersionCodeShort() {
        return versionCode % ABI_FACTOR;
    }

    public String getVersionName() {
        return versionName;
    }
}
