/*
 * Downloads a breed picture from its URL and decodes it. When no licence was supplied, it then
 * queries the wiki API for the file's image information to fill in the licence, uploader and
 * download time. The properties are volatile, so values written by the thread that ran loadBitmap
 * are visible to other threads. Parcelling writes the fields in a fixed order, and CREATOR reads
 * them back in that same order.
 */
package breeds

import af.Image
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable
import mf.DateFormatter
import mf.JsonFetcher
import java.net.URL
import java.net.URLEncoder
import java.util.Date

/** The picture of a breed, read from the image server ([util.Urls.breedImageUrl]). */
class BreedImageLoader(val imageUrl: String, override val title: String, license: LicenseInfo?) : Image() {

    // Source data shown by LicenseActivity: without a given licence, read with the picture from the encyclopedia server.
    @Volatile override var license: LicenseInfo? = license
        private set
    @Volatile var timestampDownloaded: String? = null
        private set
    @Volatile var userName: String? = null
        private set
    @Volatile var userId: Int? = null
        private set

    fun isAvailable(): Boolean = imageUrl.isNotEmpty()

    /**
     * The licence lookup runs only after a successful decode and only while license is null, so
     * once a licence is set, later loads skip it.
     */
    override fun loadBitmap(): Bitmap? = URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
        .also { if (license == null) readImageInfo() }

    /** The file's image information (the API's prop=imageinfo): uploader, and the file page's metadata. */
    private fun readImageInfo() {
        // Builds the file title from the URL's last path segment: ".../Foo.jpg" becomes
        // "File:Foo.jpg", URL-encoded.
        val file = URLEncoder.encode("File:" + imageUrl.substringAfterLast('/'), "utf-8")
        // %7C is an encoded "|" that separates the requested properties; a null reply returns
        // early and leaves every field unchanged.
        val pages = JsonFetcher.fetch(util.Urls.wikiApiUrl("en") + "format=json&action=query&prop=imageinfo" +
            "&iiprop=timestamp%7Cuser%7Cuserid%7Cextmetadata&titles=$file", true)
            ?.optJSONObject("query")?.optJSONObject("pages") ?: return
        // The pages object is keyed by page id; only one title is queried, so the first key is
        // used.
        val info = pages.optJSONObject(pages.keys().asSequence().firstOrNull() ?: return)
            ?.optJSONArray("imageinfo")?.optJSONObject(0) ?: return
        fun meta(key: String): String? = info.optJSONObject("extmetadata")?.optJSONObject(key)?.optString("value")
        timestampDownloaded = DateFormatter.format(Date())
        // An empty user name is stored as null.
        userName = info.optString("user").ifEmpty { null }
        userId = if (info.has("userid")) info.optInt("userid") else null
        license = LicenseInfo(meta("Artist"), meta("Attribution"), meta("AttributionRequired")?.toBoolean(),
            meta("Copyrighted")?.toBoolean(), meta("Credit"), meta("DateTime"), meta("DateTimeOriginal"), meta("License"),
            meta("LicenseShortName"), meta("LicenseUrl"), meta("Permission"), meta("Restrictions"), meta("UsageTerms"))
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This order must match createFromParcel. writeValue lets a null userId pass through.
        dest.writeString(imageUrl); dest.writeString(title); dest.writeSerializable(license)
        dest.writeString(timestampDownloaded); dest.writeString(userName); dest.writeValue(userId)
    }

    companion object {
        @JvmStatic
        fun forBreed(imageName: String, breedName: String) = BreedImageLoader(util.Urls.breedImageUrl(imageName), breedName, null)

        @JvmField
        val CREATOR = object : Parcelable.Creator<BreedImageLoader> {
            override fun createFromParcel(p: Parcel) =
                BreedImageLoader(p.readString()!!, p.readString()!!, p.readSerializable() as LicenseInfo?).apply {
                    timestampDownloaded = p.readString(); userName = p.readString(); userId = p.readValue(null) as Int?
                }
            override fun newArray(size: Int) = arrayOfNulls<BreedImageLoader>(size)
        }
    }
}
