package com.quarinex.scanner.utils;

import util.Logger;

/** The inference path's name for the app's log (util.Logger), with its crash-report keys. */
public final class AppLog {
    private AppLog() {
    }

    public static void verbose(String tag, String msg) { Logger.verbose(tag, msg); }

    public static void debug(String tag, String msg) { Logger.debug(tag, msg); }

    /** Logs only when the flag is set. */
    public static void debugWithFlag(String tag, String msg, boolean flag) { if (flag) Logger.debug(tag, msg); }

    public static void info(String tag, String msg) { Logger.info(tag, msg); }

    public static void warn(String tag, String msg) { Logger.warn(tag, msg); }

    public static void error(String tag, String msg) { Logger.error(tag, msg); }

    public static void logException(Throwable t) { Logger.logException(t); }

    public static void setKey(String key, String value) { Logger.setCustomKey(key, value); }

    public static void setCustomKey(String key, boolean value) { Logger.setCustomFlag(key, value); }
}
