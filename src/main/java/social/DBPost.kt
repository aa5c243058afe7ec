package social

import android.graphics.Bitmap
import com.quarinex.scanner.history.HistoryEntry

/** A post to be sent: its text, image and breed keys. [location] is an optional place name. */
sealed class DBPost(val description: String?, val location: String?) {
    abstract val bitmap: Bitmap
    abstract val breedKeys: Collection<String>
    /** Timestamp of the history entry the post shows, if any. */
    open val historyTimestamp: Long? get() = null
    /** Frees what the post held once it was sent. */
    abstract fun cleanUp()

    class Entry(description: String?, location: String? = null, val image: Image) : DBPost(description, location) {
        class Image(val bitmap: Bitmap, val breedKeys: Set<String>)
        override val bitmap get() = image.bitmap
        override val breedKeys get() = image.breedKeys
        override fun cleanUp() { if (!image.bitmap.isRecycled) image.bitmap.recycle() }
    }

    class FromHistoryEntry(description: String?, location: String? = null, val entry: HistoryEntry) : DBPost(description, location) {
        override val bitmap: Bitmap by lazy { entry.bitmapCropped }
        override val breedKeys get() = listOfNotNull(entry.result?.bestGuess?.breedKey)
        override val historyTimestamp get() = entry.timestamp
        override fun cleanUp() = entry.releaseAllBitmapResources()
    }
}
