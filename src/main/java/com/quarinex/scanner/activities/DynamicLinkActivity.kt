/*
 * Resolves a Firebase dynamic link that opened the app and passes the deep link inside it to
 * openDeepLink from the base activity. The raw intent URI is logged and tracked first. The lookup
 * then runs asynchronously. A missing data object, a data object without a link, and a failed
 * lookup each go to reportError with their own exception.
 */
package com.quarinex.scanner.activities

import android.content.Intent
import android.os.Bundle
import base.LogTagProvider
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import util.Logger

/**
 * This activity is started when an implicit firebase dynamic link intent is handled.
 */
class DynamicLinkActivity : DeepLinkHandlingActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an ACTION_VIEW intent has its URI read. For any other action intentData is null, so
        // the tracker receives the text "null".
        val intentData = if (intent.action == Intent.ACTION_VIEW) intent.data else null
        Logger.info(LogTagProvider.tagFor(this), "App has been opened by the following dynamic link: $intentData")
        tracker.trackIntentData(intentData.toString())

        // The failure listener is scoped to this activity, but the success listener is not, so it
        // can still fire after the activity is gone.
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener { dynamicLinkData ->
                if (isDestroyed) return@addOnSuccessListener // a lookup that outlives the screen opens nothing
                Logger.info(LogTagProvider.tagFor(this), "Successfully fetched dynamic link data.")
                dynamicLinkData?.let {
                    it.link?.let { deepLink ->
                        Logger.info(LogTagProvider.tagFor(this), "Extracted the following deep link url: $deepLink.")
                        tracker.trackDeepLink(deepLink.toString(), true)
                        openDeepLink(deepLink)
                    } ?: run {
                        reportError(IllegalArgumentException("Successfully received a non-null dynamic link object, but that one doesn't provide any target deep link."))
                    }
                } ?: run {
                    reportError(NullPointerException("The returned dynamic link data is null."))
                }
            }
            .addOnFailureListener(this) { exception ->
                reportError(RuntimeException("Failed to fetch dynamic data.", exception))
            }
    }

}
