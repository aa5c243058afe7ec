package com.quarinex.scanner.activities

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import intents.DeepLinkIntents
import tracking.AnalyticsTracker
import util.Logger

/** Base of the screens that links start: they open the screen the link names and close themselves. */
abstract class DeepLinkHandlingActivity : AppCompatActivity() {
    val tracker: AnalyticsTracker by lazy { AnalyticsTracker(this) }

    fun openDeepLink(link: Uri) {
        startActivity(DeepLinkIntents.intentFor(this, link))
        finish()
    }

    /** A link that can't be followed still opens the app, at its start screen. */
    fun reportError(error: Throwable) {
        Logger.logException(javaClass.simpleName, error)
        startActivity(DeepLinkIntents.startScreen(this))
        finish()
    }
}
