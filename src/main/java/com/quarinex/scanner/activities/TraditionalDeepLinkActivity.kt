package com.quarinex.scanner.activities

import android.content.Intent
import android.os.Bundle
import base.logTag
import util.Logger

class TraditionalDeepLinkActivity : DeepLinkHandlingActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only ACTION_VIEW with a data URI is handled. Any other action, or a missing URI, goes to
        // reportError.
        if (intent.action == Intent.ACTION_VIEW) {
            val deepLink = intent.data
            if (deepLink != null) {
                Logger.info(logTag(), "App has been opened by the following non-dynamic deep link: $deepLink")
                // The link is tracked before openDeepLink runs, so it is recorded even if
                // handling fails.
                tracker.trackDeepLink(deepLink.toString(), false)
                openDeepLink(deepLink)
            } else {
                reportError(
                    IllegalArgumentException(
                        "The given intent does not provide any data."
                    )
                )
            }
        } else {
            reportError(
                IllegalArgumentException(
                    "The action of the given intent is wrong: ${intent.action}"
                )
            )
        }
    }
}
