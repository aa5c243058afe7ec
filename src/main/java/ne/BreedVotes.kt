package ne

import android.app.Activity
import android.content.Context
import breeds.Breed
import com.quarinex.scanner.MainApp

/** Votes of this user for breeds the scanner does not support yet; one vote per breed, kept in the app's preferences. */
class BreedVotes private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("breed_votes", Context.MODE_PRIVATE)

    /** Only unsupported breeds can be voted for, each once. */
    fun canVote(breed: Breed): Boolean = !breed.isSupported && !prefs.contains(breed.key)

    fun vote(breed: Breed, activity: Activity) {
        require(canVote(breed)) { "Already voted for ${breed.key}" }
        prefs.edit().putLong(breed.key, System.currentTimeMillis()).apply()
    }

    /** Keys of the breeds voted for on this device. */
    fun votedKeys(): List<String> = prefs.all.keys.sorted()

    companion object {
        private var instance: BreedVotes? = null

        @JvmStatic
        @Synchronized
        fun get(): BreedVotes = instance ?: BreedVotes(MainApp.getAppContext()).also { instance = it }
    }
}
