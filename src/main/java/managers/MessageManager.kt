package managers

import util.Logger

/**
 * In-app messages. The in-app messaging service is not rebuilt here: initializing only marks the
 * manager ready.
 */
object MessageManager {
    @JvmStatic
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize() {
        isInitialized = true
        Logger.info("MessageManager", "In-app messaging initialized")
    }
}
