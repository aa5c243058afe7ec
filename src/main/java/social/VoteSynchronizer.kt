package social

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import ne.BreedVotes

/** Copies this device's breed votes to votes/{uid}_{breed} when a screen is attached and again when it stops. */
class VoteSynchronizer internal constructor(private val db: FirestoreDatabase, private val uid: String) {
    private val synced = HashSet<String>()

    fun attach(owner: LifecycleOwner) {
        sync()
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) sync() })
    }

    @Synchronized
    private fun sync() {
        val votes = db.firestore.collection("votes")
        for ((breed, time) in BreedVotes.get().all()) if (synced.add(breed))
            votes.document("${uid}_$breed").set(mapOf("user" to uid, "breed" to breed, "time" to time))
    }
}
