/*
 * Lists two sibling apps by package name and title, and opens one of them. It uses the app's
 * launch intent when the package manager has one, else its page in a store app, else the same page
 * on the web through NetInfo.
 */
package utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import com.quarinex.horsescanner.R

/** The maker's other scanner apps. */
enum class AppFlavor(val packageName: String, @StringRes val title: Int) {
    BIRDS("com.quarinex.birdscanner", R.string.app_flavor_birds),
    CATTLE("com.quarinex.cattlescanner", R.string.app_flavor_cattle);

    /**
     * An app without a launch intent counts as not installed, the same test launch uses.
     */
    fun isInstalled(context: Context) = context.packageManager.getLaunchIntentForPackage(packageName) != null
}

/** Starts another flavor of the app, or its store page when it is not installed. */
object AppFlavorLauncher {
    @JvmStatic
    fun launch(flavor: AppFlavor, activity: Activity) {
        val launch = activity.packageManager.getLaunchIntentForPackage(flavor.packageName)
        if (launch != null) return activity.startActivity(launch)
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + flavor.packageName)))
        } catch (e: ActivityNotFoundException) {
            NetInfo.openUrl("https://play.google.com/store/apps/details?id=" + flavor.packageName, activity)
        }
    }
}
