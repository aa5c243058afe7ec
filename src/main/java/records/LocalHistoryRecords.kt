/*
 * Turns scans stored on the device into HistoryRecord objects, and into parcelable references that
 * find them again later. A reference carries only the entry's timestamp; resolving it reads the
 * entry from HistoryEntryManager at that moment, so an entry removed in between resolves to null.
 */
package records

import android.os.Parcel
import android.os.Parcelable
import com.quarinex.scanner.history.HistoryEntry
import com.quarinex.scanner.history.HistoryEntryManager
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import resolving.Resolvable
import results.HistoryRecord

/** History records of scans stored on this device. */
object LocalHistoryRecords {
    @JvmStatic
    fun from(entry: HistoryEntry, db: FirestoreDatabase): HistoryRecord = HistoryRecord(entry)

    /** A resolvable that reads the entry with this timestamp from the device again. */
    @JvmStatic
    fun resolvable(timestamp: Long): Resolvable<HistoryRecord> = ByTimestamp(timestamp)

    /**
     * Only the timestamp is kept, so the reference stays small inside an intent and reads the
     * stored entry anew on each resolve.
     */
    internal class ByTimestamp(private val timestamp: Long) : Resolvable<HistoryRecord> {
        override suspend fun resolve(): HistoryRecord? =
            HistoryEntryManager.getInstance().getByTimestamp(timestamp)?.let { HistoryRecord(it) }

        override fun describeContents() = 0
        // The single long written here is what createFromParcel reads back; any field added must
        // be written and read in the same order.
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeLong(timestamp)

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ByTimestamp> {
                override fun createFromParcel(source: Parcel) = ByTimestamp(source.readLong())
                override fun newArray(size: Int) = arrayOfNulls<ByTimestamp>(size)
            }
        }
    }
}
