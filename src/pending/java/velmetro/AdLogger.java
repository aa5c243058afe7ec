/*
 * Static logging helpers that print through LogPrinter and also forward each entry to one optional
 * LogListener. logException and logExceptionWithOptions print first and then call logDetails with
 * printLog false, so logDetails only notifies the listener. reportMessage is a separate info-level
 * path that runs only when a source is given. Every method catches any Throwable.
 */
package velmetro;

import android.text.TextUtils;
import android.util.Log;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.ironsource.adqualitysdk.sdk.i.u5e8;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class AdLogger {

    /**
     * Weakly held, so a listener that has been collected is skipped when get returns null; if the
     * field itself is null, get throws and the surrounding catch swallows it.
     */
    public static WeakReference listenerRef;

    /**
     * Returns without printing or notifying when source is null or empty. Otherwise it prints two
     * info lines, the second being the message followed by a newline and the details when details
     * is not null.
     */
    public static void reportMessage(String tag, String message, String source, String details) {
        try {
            if (!TextUtils.isEmpty(source)) {
                String location = source + StringFog.decrypt("", "") + tag;
                LogPrinter.info(tag, StringFog.decrypt("", "") + location + StringFog.decrypt("", ""), false);
                LogPrinter.info(tag, new StringBuilder().append(message).append(details != null ? "\n".concat(details) : "").toString(), false);
                LogListener listener = (LogListener) listenerRef.get();
                if (listener != null) {
                    listener.onLog(tag, message, location, details, null, false);
                }
            }
        } catch (Throwable th) {
            // Logging must never throw.
        }
    }

    /**
     * With printLog true, the location becomes source joined to tag and an error is printed. With
     * printLog false, the location is the source unchanged and nothing is printed.
     */
    public static void logDetails(String tag, String message, String source, Throwable throwable, u5e8 reportedError, JSONObject extra, boolean printLog, boolean showMessageDialog, boolean postLogToWebApp) {
        String location;
        try {
            if (printLog) {
                location = source + StringFog.decrypt("", "") + tag;
                LogPrinter.error(tag, tag, message + StringFog.decrypt("", "") + location + StringFog.decrypt("", ""), throwable, reportedError, postLogToWebApp);
            } else {
                location = source;
            }
            LogListener listener = (LogListener) listenerRef.get();
            if (listener != null) {
                // Details for the listener are chosen in this order: reportedError's text, the
                // throwable's own text when it is a u5e8, otherwise its Android stack trace
                // string.
                listener.onLog(tag, message, location, reportedError != null ? reportedError.toString() : throwable instanceof u5e8 ? throwable.toString() : Log.getStackTraceString(throwable), extra, showMessageDialog);
            }
        } catch (Throwable th) {
            // Logging must never throw.
        }
    }

    /**
     * Shorthand for logExceptionWithOptions with showMessageDialog and postLogToWebApp both false.
     */
    public static void logException(String tag, String message, Throwable throwable, boolean printLog) {
        try {
            logExceptionWithOptions(tag, message, throwable, printLog, false, false);
        } catch (Throwable th) {
            // Logging must never throw.
        }
    }

    /**
     * With printLog true, the message is printed as info, plus a separate error entry when a
     * throwable exists. With printLog false, a single error entry carries both the message and the
     * throwable.
     */
    public static void logExceptionWithOptions(String tag, String message, Throwable throwable, boolean printLog, boolean showMessageDialog, boolean postLogToWebApp) {
        try {
            if (printLog) {
                LogPrinter.info(tag, message, postLogToWebApp);
                if (throwable != null) {
                    LogPrinter.error(tag, tag, StringFog.decrypt("", ""), throwable, null, postLogToWebApp);
                }
            } else {
                LogPrinter.error(tag, tag, message, throwable, null, postLogToWebApp);
            }
            // Passes printLog false so logDetails does not print a second time and only hands the
            // entry to the listener.
            logDetails(tag, message, StringFog.decrypt("", "") + tag, throwable, null, null, false, showMessageDialog, postLogToWebApp);
        } catch (Throwable th) {
            // Logging must never throw.
        }
    }
}
