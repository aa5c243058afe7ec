/*
 * Points to a history entry's image by its timestamp instead of holding the bitmap, so only the
 * timestamp and title go into the parcel. loadBitmap looks the entry up again each time and yields
 * null when no entry has that timestamp.
 */
package af

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.quarinex.scanner.history.HistoryEntry
import com.quarinex.scanner.history.HistoryEntryManager

/** The user's own (high-quality) scan image of a history entry. */
class HistoryEntryImage(private val timestamp: Long, override val title: String) : Image() {

    constructor(entry: HistoryEntry, title: String) : this(entry.timestamp, title)

    override fun loadBitmap(): Bitmap? = HistoryEntryManager.getInstance().getByTimestamp(timestamp)?.bitmapHighQuality

    /**
     * Write order must match createFromParcel, which reads the timestamp first and then the title.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(timestamp)
        dest.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HistoryEntryImage> {
            override fun createFromParcel(p: Parcel) = HistoryEntryImage(p.readLong(), p.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<HistoryEntryImage>(size)
        }
    }
}
