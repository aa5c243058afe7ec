package util

import android.util.Log

/**
 * The app's log: every level, and the crash-report hooks
 * (custom keys, flags and recorded exceptions), which go to the log as well.
 */
object Logger {
    private val loggedOnce = HashSet<String>()
    private val customKeys = HashMap<String, String>()

    @JvmStatic fun verbose(tag: String, msg: String?) { Log.v(tag, msg ?: "null") }
    @JvmStatic fun debug(tag: String, msg: String?) { Log.d(tag, msg ?: "null") }
    @JvmStatic fun info(tag: String, msg: String?) { Log.i(tag, msg ?: "null") }
    @JvmStatic fun warn(tag: String, msg: String?) { Log.w(tag, msg ?: "null") }
    @JvmStatic fun error(tag: String, msg: String?) { Log.e(tag, msg ?: "null") }
    /** [report] asks to send the line with a crash report as well; here it goes to the log only. */
    @JvmStatic fun debug(tag: String, msg: String?, report: Boolean) = debug(tag, msg)
    @JvmStatic fun verbose(tag: String, msg: String?, report: Boolean) = verbose(tag, msg)
    @JvmStatic fun warn(tag: String, msg: String?, report: Boolean) = warn(tag, msg)

    /** Records a caught exception for the crash report. */
    @JvmStatic fun logException(t: Throwable) = logException("Exception", t)
    @JvmStatic fun logException(tag: String, t: Throwable) { Log.e(tag, t.toString(), t) }

    /** An analytics-style event; with [report] it also goes into the crash report's log. */
    @JvmStatic fun logEvent(tag: String, msg: String, report: Boolean) = info(tag, if (report) "[event] $msg" else msg)

    /** Logs the message only the first time it is seen. */
    @JvmStatic fun logOnce(tag: String, msg: String, asError: Boolean) {
        if (synchronized(loggedOnce) { loggedOnce.add("$tag:$msg") }) if (asError) error(tag, msg) else info(tag, msg)
    }

    @JvmStatic fun setCustomKey(key: String, value: String) {
        synchronized(customKeys) { customKeys[key] = value }
        debug("CustomKey", "$key=$value")
    }

    @JvmStatic fun setCustomFlag(key: String, value: Boolean) = setCustomKey(key, value.toString())
}
