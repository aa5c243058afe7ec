package imaging

import android.graphics.Bitmap
import android.net.Uri
import java.io.IOException

/**
 * [bitmap], read from [uri], turned upright as the image's EXIF data says ([recycleInput] frees the input when a
 * turned copy was made); unturned when the EXIF data can't be read. A bitmap that could not be read is an error.
 */
fun rotate(bitmap: Bitmap?, uri: Uri, recycleInput: Boolean): Bitmap {
    requireNotNull(bitmap) { "The image $uri could not be read" }
    return try {
        ExifOrientation.applyOrientation(bitmap, uri, recycleInput)
    } catch (e: IOException) {
        bitmap
    }
}
