package utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.quarinex.scanner.activities.InferenceActivity
import com.quarinex.scanner.gui.NavigationSection
import com.quarinex.scanner.history.HistoryEntry
import input.ImageInput
import input.InputImageOrVideo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recognises the breed in an image for a screen: the image becomes a new history entry, which the inference screen
 * classifies; its result comes back through the screen's onActivityResult to [onActivityResult].
 */
class RecognitionRunner(private val listener: Listener, private val activity: Activity, private val section: NavigationSection) {
    interface Listener {
        /** The classified entry, or null when nothing was recognised. */
        fun onSuccess(entry: HistoryEntry?)
        fun onError(error: Throwable)
    }

    private var pendingTimestamp = -1L

    suspend fun run(image: ImageInput) {
        try {
            val entry = withContext(Dispatchers.IO) { HistoryEntry(arrayOf<InputImageOrVideo>(image)) }
            pendingTimestamp = entry.timestamp
            InferenceActivity.startForResult(activity, entry, section, REQUEST_CODE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    /** True when this was the inference's result, which then went to the listener. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent): Boolean {
        if (requestCode != REQUEST_CODE) return false
        pendingTimestamp = -1L
        (data.getSerializableExtra("inference_error") as? Throwable)?.let { listener.onError(it); return true }
        val entry = if (resultCode == Activity.RESULT_OK) InferenceActivity.getHistoryEntryFromIntent(data) else null
        listener.onSuccess(entry?.takeIf { it.hasResult() && !it.result.isNothing })
        return true
    }

    fun onCreate(savedInstanceState: Bundle?) {
        pendingTimestamp = savedInstanceState?.getLong(KEY_PENDING, -1L) ?: -1L
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(KEY_PENDING, pendingTimestamp)
    }

    companion object {
        const val REQUEST_CODE = 7741
        private const val KEY_PENDING = "recognitionRunnerPendingEntry"
    }
}
