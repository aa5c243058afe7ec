/*
 * Launches copies on an IO scope whose supervisor job keeps one failed copy from cancelling the
 * others, and runs every copy under one mutex, so two copies never write at the same time. The
 * running counter counts copies that are waiting for the lock or working; it is raised before the
 * lock is taken and lowered in finally, whatever the outcome.
 */
package sync

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.quarinex.scanner.history.HistoryEntry
import com.quarinex.scanner.history.HistoryEntryManager
import com.quarinex.scanner.history.HistoryRepository
import com.quarinex.scanner.persisting.firestore.await
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import util.Logger
import java.util.concurrent.atomic.AtomicInteger

/**
 * Copies the signed-in user's history entries to history/{uid}_{timestamp}. An entry is copied once (it is marked
 * as uploaded); [force] copies it again, e.g. after new feedback. Timestamps null means all local entries; then
 * [removeMissing] also deletes copies whose local entry is gone.
 */
class HistoryEntrySyncer(private val db: FirestoreDatabase) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = AtomicInteger()
    private val mutex = Mutex()

    fun isSyncStillInProgress() = running.get() > 0

    /** For Java callers: runs in the background; the task completes when the copy is done. */
    fun copyLocalToRemoteTask(force: Boolean, removeMissing: Boolean, timestamps: List<String>?): Task<Void?> {
        val done = TaskCompletionSource<Void?>()
        scope.launch {
            // Success and failure both complete the task, so a Java listener hears back either
            // way; the exception is the one copyLocalToRemoteAsync logged and rethrew.
            try { copyLocalToRemoteAsync(force, removeMissing, timestamps); done.setResult(null) } catch (e: Exception) { done.setException(e) }
        }
        return done.task
    }

    suspend fun copyLocalToRemoteAsync(force: Boolean, removeMissing: Boolean, timestamps: List<String>?) {
        // Without a signed-in user nothing is copied and the call returns normally, leaving the
        // counter untouched.
        val uid = db.currentLoggedinUser()?.id ?: return
        running.incrementAndGet()
        try {
            mutex.withLock {
                val history = db.firestore.collection("history")
                // Timestamps arrive as strings and are parsed with toLong, so a non-numeric one
                // throws NumberFormatException; a timestamp with no local entry is dropped by
                // mapNotNull.
                val entries: List<HistoryEntry> = timestamps?.mapNotNull { HistoryEntryManager.getInstance().getByTimestamp(it.toLong()) }
                    ?: HistoryRepository.getInstance().allEntries
                for (entry in entries.filter { force || !it.wasUploaded() }) {
                    val recognitions = entry.result?.recognitions.orEmpty().map { mapOf("breed" to it.breedKey, "confidence" to it.confidence) }
                    // The document id joins uid and timestamp, so user abc with timestamp 1700
                    // gives abc_1700, and copying an entry again overwrites its earlier copy
                    // instead of adding one.
                    history.document("${uid}_${entry.timestamp}").set(mapOf("owner" to uid, "timestamp" to entry.timestamp,
                        "public" to entry.isPublic, "recognitions" to recognitions)).await()
                    // Marked only after the write was awaited, so an entry whose write failed
                    // stays unmarked and is copied on the next run.
                    entry.markAsUploaded()
                }
                // Deleting runs only after a copy of all entries, since with a partial timestamp
                // list every other remote copy would look missing.
                if (timestamps == null && removeMissing) {
                    val local = entries.map { it.timestamp }.toSet()
                    // A document without a timestamp field gives null, which is not in the set, so
                    // it is deleted as well.
                    history.whereEqualTo("owner", uid).get().await().documents
                        .filter { it.getLong("timestamp") !in local }.forEach { it.reference.delete().await() }
                }
            }
        } catch (e: Exception) {
            Logger.error("HistoryEntrySyncer", "History sync failed: $e")
            throw e
        } finally {
            running.decrementAndGet()
        }
    }
}
