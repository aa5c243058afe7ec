package ne

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import social.AuthenticatedSocialUser

/** Copies the breed votes given on this device into the signed-in user's document when a voting screen stops. */
class VoteSynchronizer(private val user: AuthenticatedSocialUser) : LifecycleEventObserver {

    fun attach(owner: LifecycleOwner) = owner.lifecycle.addObserver(this)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event != Lifecycle.Event.ON_STOP) return
        val votes = BreedVotes.get().votedKeys()
        if (votes.isNotEmpty()) user.db.users().document(user.id).update(mapOf("breedVotes" to votes))
    }
}
