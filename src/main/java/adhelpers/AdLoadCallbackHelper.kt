package adhelpers

import android.app.Activity
import com.google.android.gms.ads.LoadAdError
import util.Logger

/** Logs the outcome of an ad load for the screen that asked for it. */
class AdLoadCallbackHelper(private val activity: Activity) {
    fun onAdLoaded() = Logger.info(TAG, "Ad loaded for ${activity.javaClass.simpleName}")

    fun onAdFailedToLoad(error: LoadAdError) =
        Logger.info(TAG, "No ad for ${activity.javaClass.simpleName}: ${error.code} ${error.message}")

    private companion object {
        const val TAG = "Ads"
    }
}
