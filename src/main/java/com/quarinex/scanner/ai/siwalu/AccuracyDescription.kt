package com.quarinex.scanner.ai.siwalu

import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp

/** The text that tells how accurate the classifier is. */
object AccuracyDescription {
    @JvmStatic
    fun create(): String = MainApp.getAppContext().getString(R.string.accuracy_description, BreedKeys.getClosedWorldBreedKeys().size)
}
