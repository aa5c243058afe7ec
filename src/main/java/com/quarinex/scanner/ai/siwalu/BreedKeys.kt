package com.quarinex.scanner.ai.siwalu

import android.content.res.AssetManager
import breeds.BreedRepository
import java.io.IOException

/** The breed keys of the shipped breed data (assets/breeds.json). */
object BreedKeys {
    private var all: List<String>? = null
    private var closedWorld: List<String> = emptyList()

    /** Reads the breed data from the assets and remembers its keys. */
    @JvmStatic
    @Synchronized
    @Throws(IOException::class)
    fun initSupportedBreedKeys(assets: AssetManager) = fill(BreedRepository.init(assets))

    @Synchronized
    private fun fill(repository: BreedRepository) {
        val breeds = repository.allBreeds
        all = breeds.map { it.key }
        closedWorld = breeds.filter { it.isClosedWorldClass && it.isSupported }.map { it.key }
    }

    @JvmStatic
    @Synchronized
    fun getAllBreedKeys(): ArrayList<String> {
        if (all == null) fill(BreedRepository.getInstance())
        return ArrayList(all!!)
    }

    /** Keys of the breeds the classifier tells apart. */
    @JvmStatic
    @Synchronized
    fun getClosedWorldBreedKeys(): List<String> {
        if (all == null) fill(BreedRepository.getInstance())
        return ArrayList(closedWorld)
    }
}
