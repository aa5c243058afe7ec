package util

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Lets the user pick an image with the system's picker; the result comes back to the activity's onActivityResult. */
class ImagePicker(private val requestCode: Int = 4711) {
    fun start(activity: Activity) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode)
    }

    /** The picked images for this picker's result; null for any other result (or when nothing was picked). */
    fun getPickedImageUris(requestCode: Int, resultCode: Int, data: Intent?): List<Uri>? {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null) return null
        val clip = data.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        return uris.ifEmpty { null }
    }
}
