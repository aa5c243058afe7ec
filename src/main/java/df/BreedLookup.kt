package df

import android.content.Context
import breeds.Breed
import breeds.BreedRepository
import com.quarinex.scanner.MainApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds breeds of the shipped breed data by key or by their database representation. */
object BreedLookup {
    /** The breed with the key; an unknown key is an IllegalArgumentException. */
    @JvmStatic
    fun find(key: String): Breed = BreedRepository.getInstance().getBreed(key)

    /** The inverse of [Breed.getDatabaseRepresentation] (the key); a name or alias is accepted too. */
    @JvmStatic
    fun getBreedByDatabaseRepresentation(representation: String): Breed =
        BreedRepository.getInstance().findBreed(representation)
            ?: BreedRepository.getInstance().findByName(representation)
            ?: throw IllegalArgumentException("Unknown breed: $representation")

    /** The breeds of [keys]; an unknown key is left out with [skipUnknown], else the whole lookup gives null. */
    @JvmStatic
    fun lookUpBreeds(keys: List<String>, context: Context, skipUnknown: Boolean): List<Breed>? {
        val found = keys.mapNotNull { BreedRepository.getInstance().findBreed(it) }
        return if (found.size == keys.size || skipUnknown) found else null
    }

    /** Remembers [breeds] on the device as the breeds the signed-in user has discovered. */
    suspend fun saveBreeds(breeds: List<Breed>) = withContext(Dispatchers.IO) {
        MainApp.getAppContext().getSharedPreferences("discovered_breeds", Context.MODE_PRIVATE).edit()
            .putStringSet("keys", breeds.map { it.key }.toSet()).apply()
    }
}
