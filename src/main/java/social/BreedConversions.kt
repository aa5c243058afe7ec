package social

import breeds.Breed
import df.BreedLookup

/** Breeds as posts store them (by key). */
object BreedConversions {
    fun fromKey(key: String): Breed = BreedLookup.find(key)
}
