package crashhandling

import util.Logger

/** Writes an uncaught exception into the log before the app goes down. */
class CrashLogHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Logger.error("CrashLog", "Uncaught exception in thread ${thread.name}")
        Logger.logException(throwable)
    }
}
