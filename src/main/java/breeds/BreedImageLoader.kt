package breeds

import af.Image
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable
import java.net.URL

/** The picture of a breed, read from the image server ([util.Urls.breedImageUrl]). */
class BreedImageLoader(val imageUrl: String, override val title: String, override val license: LicenseInfo?) : Image() {

    // Source data shown by LicenseActivity; the image server's breed images name no uploader.
    val url: String get() = imageUrl
    val timestampDownloaded: String? get() = null
    val userName: String? get() = null
    val userId: Int? get() = null

    fun isAvailable(): Boolean = imageUrl.isNotEmpty()

    override fun loadBitmap(): Bitmap? = URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(imageUrl); dest.writeString(title); dest.writeSerializable(license)
    }

    companion object {
        @JvmStatic
        fun forBreed(imageName: String, breedName: String) =
            BreedImageLoader(util.Urls.breedImageUrl(imageName), breedName, LicenseInfo(licenseShortName = "CC0"))

        @JvmField
        val CREATOR = object : Parcelable.Creator<BreedImageLoader> {
            override fun createFromParcel(p: Parcel) = BreedImageLoader(p.readString()!!, p.readString()!!, p.readSerializable() as LicenseInfo?)
            override fun newArray(size: Int) = arrayOfNulls<BreedImageLoader>(size)
        }
    }
}
