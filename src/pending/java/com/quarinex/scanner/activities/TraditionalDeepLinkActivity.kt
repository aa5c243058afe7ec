package com.quarinex.scanner.activities

import android.content.Intent
import android.os.Bundle
import je.logTag
import mf.Logger

class TraditionalDeepLinkActivity : BaseDeepLinkActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only ACTION_VIEW with a data URI is handled. Any other action, or a missing URI, goes to
        // onDeepLinkError.
        if (intent.action == Intent.ACTION_VIEW) {
            val deepLink = intent.data
            if (deepLink != null) {
                Logger.info(logTag(), "App has been opened by the following non-dynamic deep link: $deepLink")
                // The link is tracked before handleDeepLink runs, so it is recorded even if
                // handling fails.
                getTracking().trackDeepLink(deepLink.toString(), false)
                handleDeepLink(deepLink)
            } else {
                onDeepLinkError(
                    IllegalArgumentException(
                        "The given intent does not provide any data."
                    )
                )
            }
        } else {
            onDeepLinkError(
                IllegalArgumentException(
                    "The action of the given intent is wrong: ${intent.action}"
                )
            )
        }
    }
}
