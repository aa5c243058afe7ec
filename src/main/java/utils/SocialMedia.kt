package utils

import android.app.Activity
import com.quarinex.horsescanner.R

/** Opens the app maker's pages on social networks. */
object SocialMedia {
    @JvmStatic
    fun instagram(activity: Activity) = NetInfo.openUrl(activity.getString(R.string.url_instagram_page), activity)

    @JvmStatic
    fun facebook(activity: Activity) = NetInfo.openUrl(activity.getString(R.string.url_facebook_page), activity)
}
