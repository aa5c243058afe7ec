/*
 * Checks whether the Facebook app is installed by asking the package manager for its package info.
 */
package util

import android.content.pm.PackageManager
import com.quarinex.scanner.MainApp

/** Which other apps are on the device. */
object OtherAppLauncher {
    private const val FACEBOOK_PACKAGE = "com.facebook.katana"

    /**
     * Lets Java callers get the object itself.
     */
    @JvmStatic
    fun getInstance() = this

    fun isFacebookInstalled() = isInstalled(FACEBOOK_PACKAGE)

    private fun isInstalled(packageName: String) = try {
        MainApp.getAppContext().packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
