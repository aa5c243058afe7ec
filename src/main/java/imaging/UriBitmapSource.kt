package imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.quarinex.scanner.MainApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The image at a content or file uri, decoded off the main thread; null when it can not be read. */
class UriBitmapSource(private val uri: Uri) {
    suspend fun resolve(): Bitmap? = withContext(Dispatchers.IO) {
        MainApp.getAppContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
}
