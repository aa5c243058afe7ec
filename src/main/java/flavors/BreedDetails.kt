package flavors

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import breeds.Breed
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import media.ImageMimeTypes

/**
 * A sister app that recognizes the breeds of an open-world class of this app (e.g. dogs), offered
 * on the result screen when a scan shows such an animal.
 */
class BreedDetails private constructor(
    private val packageName: String,
    private val appNameRes: Int,
    private val logoUrl: String?
) {
    fun packageName() = packageName

    fun appName(): String = MainApp.getAppContext().getString(appNameRes)

    fun logoUrl() = logoUrl

    fun isInstalled(): Boolean = try {
        MainApp.getAppContext().packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** True when the app accepts images sent to it. */
    fun canReceiveImages(context: Context): Boolean {
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType(ImageMimeTypes.get()).setPackage(packageName)
        return context.packageManager.queryIntentActivities(send, 0).isNotEmpty()
    }

    companion object {
        private val apps = mapOf(
            "dog" to BreedDetails("com.quarinex.dogbreeds", R.string.sister_app_dogs, null),
            "cat" to BreedDetails("com.quarinex.catbreeds", R.string.sister_app_cats, null)
        )

        /** The sister app for this breed's class, or null when there is none. */
        @JvmStatic
        fun of(breed: Breed): BreedDetails? = apps[breed.key]
    }
}
