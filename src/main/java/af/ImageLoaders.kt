package af

import android.content.Context
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageLoaders {
    /** Reads the image in the background and shows it in the target; false when it could not be read. */
    suspend fun load(image: Image, target: ImageView, context: Context): Boolean {
        val bitmap = withContext(Dispatchers.IO) { try { image.loadBitmap() } catch (e: Exception) { null } }
            ?: return false
        target.setImageBitmap(bitmap)
        return true
    }
}
