package com.quarinex.scanner.ai.siwalu

import android.content.res.AssetManager

/** The keys of the breeds the classifier knows, read once from the app's assets. */
object BreedKeys {
    private var supported: List<String> = emptyList()

    @JvmStatic
    val supportedBreedKeys: List<String> get() = supported

    @JvmStatic
    fun initSupportedBreedKeys(assets: AssetManager) {
        supported = assets.open("supported_breed_keys.txt").bufferedReader().readLines()
            .map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** Keys of the breeds the classifier tells apart (all supported keys are such breeds). */
    @JvmStatic
    fun getClosedWorldBreedKeys(): List<String> = supported
}
