package com.quarinex.scanner.gui

import android.view.View
import android.widget.LinearLayout
import breeds.Breed

/** The card with the breed standard of the breed data; null when the breed has none. */
object BreedStandardCardFactory {
    @JvmStatic
    fun create(title: String, parent: LinearLayout, breed: Breed): View? =
        breed.standard?.let { CardViewFactory.createCard(title, it, parent, false) }
}
