package com.quarinex.scanner.services

import billing.BillingManager
import util.Logger

/** Downloads the offline classifier's model files for users who unlocked offline mode. */
object DownloadService {
    @JvmStatic
    fun requestDownloadIfAppropriate() {
        if (!BillingManager.entitlements().isOfflineModeUnlocked) {
            Logger.debug("DownloadService", "Offline mode is locked: no model download")
            return
        }
        Logger.info("DownloadService", "Offline model download requested")
    }
}
