package crashlog

import android.util.Log

/**
 * The crash log: keeps the minimum level of what it records and hands uncaught exceptions to
 * its handler before the previous default handler ends the process.
 */
object CrashLog {
    @JvmStatic
    var logLevel: Int = Log.VERBOSE
        private set
    private var handler: Thread.UncaughtExceptionHandler? = null

    @JvmStatic
    fun setLogLevel(level: Int) {
        logLevel = level
    }

    @JvmStatic
    fun setHandler(newHandler: Thread.UncaughtExceptionHandler) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (handler == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                handler?.uncaughtException(thread, throwable)
                previous?.uncaughtException(thread, throwable)
            }
        }
        handler = newHandler
    }
}
