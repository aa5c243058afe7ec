package df

import breeds.Breed
import breeds.BreedRepository

/** Finds breeds of the shipped breed data by key or by their database representation. */
object BreedLookup {
    /** The breed with the key; an unknown key is an IllegalArgumentException. */
    @JvmStatic
    fun find(key: String): Breed = BreedRepository.getInstance().getBreedByKey(key)

    @JvmStatic
    fun byKey(key: String): Breed = find(key)

    /** The inverse of [Breed.getDatabaseRepresentation] (the key); a name or alias is accepted too. */
    @JvmStatic
    fun getBreedByDatabaseRepresentation(representation: String): Breed =
        BreedRepository.getInstance().findBreed(representation)
            ?: BreedRepository.getInstance().findByName(representation)
            ?: throw IllegalArgumentException("Unknown breed: $representation")
}
