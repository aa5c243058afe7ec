package breeds

import af.Image
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable
import java.net.URL

/** The picture of a breed, read from the image server ([util.Urls.breedImageUrl]). */
class BreedImageLoader(val imageUrl: String, override val title: String, override val license: String?) : Image() {

    fun isAvailable(): Boolean = imageUrl.isNotEmpty()

    override fun loadBitmap(): Bitmap? = URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(imageUrl); dest.writeString(title); dest.writeString(license)
    }

    companion object {
        @JvmStatic
        fun forBreed(imageName: String, breedName: String) =
            BreedImageLoader(util.Urls.breedImageUrl(imageName), breedName, "CC0")

        @JvmField
        val CREATOR = object : Parcelable.Creator<BreedImageLoader> {
            override fun createFromParcel(p: Parcel) = BreedImageLoader(p.readString()!!, p.readString()!!, p.readString())
            override fun newArray(size: Int) = arrayOfNulls<BreedImageLoader>(size)
        }
    }
}
