package cf

import sync.HistoryEntrySyncer

object HistoryEntrySyncUtils {
    /** Full sync after local changes: copies new entries and removes the copies of deleted ones. */
    @JvmStatic
    fun syncEntries(syncer: HistoryEntrySyncer) = syncer.copyLocalToRemoteTask(false, true, null)
}
