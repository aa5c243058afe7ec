package tracking

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Reports what the user does to the app's analytics. */
class AnalyticsTracker(private val context: Context) {
    private fun log(event: String, vararg params: Pair<String, String>) {
        val bundle = Bundle().apply { params.forEach { (key, value) -> putString(key, value) } }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
    }

    fun trackIntroCompleted() = log(FirebaseAnalytics.Event.TUTORIAL_COMPLETE)

    fun trackScreenView(screen: String) = log(FirebaseAnalytics.Event.SCREEN_VIEW, FirebaseAnalytics.Param.SCREEN_NAME to screen)

    /** The data of the intent that opened the app. */
    fun trackIntentData(data: String) = log("app_opened_by_intent", "data" to data)

    fun trackDeepLink(link: String, dynamic: Boolean) = log("deep_link_opened", "link" to link, "dynamic" to dynamic.toString())
}
