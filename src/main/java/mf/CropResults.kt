package mf

import android.content.Intent
import android.net.Uri
import com.theartofdev.edmodo.cropper.CropImage

/** Reads the result of the image cropper. */
object CropResults {
    /** The cropped image, or null when the cropper failed. */
    @JvmStatic
    fun getUri(data: Intent): Uri? = CropImage.getActivityResult(data)?.takeIf { it.error == null }?.uri
}
