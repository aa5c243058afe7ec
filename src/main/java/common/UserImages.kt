package common

import af.HistoryEntryImage
import af.Image
import results.HistoryRecord

/** The user's own images of a record. */
object UserImages {
    /** The scan image of the user's own record, or null when the record is not (or no longer) on this device. */
    @JvmStatic
    fun of(record: HistoryRecord, title: String): Image? =
        record.owned()?.historyEntry()?.let { HistoryEntryImage(it, title) }
}
