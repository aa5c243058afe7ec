package com.quarinex.scanner.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import breeds.Breed
import com.quarinex.horsescanner.R

/**
 * A row (layout breed_item) naming a breed, with a relation line (txtBreedRelation) and an info line (txtBreedInfo).
 * A tap goes to the listener, or, when none is set and the row is clickable, opens the breed's popup.
 */
class BreedItemView(context: Context) : FrameLayout(context) {

    interface BreedItemListener {
        fun onBreedClick(breed: Breed)
    }

    var listener: BreedItemListener? = null
    private var clickableItem = false

    var breed: Breed? = null
        set(value) {
            field = value
            findViewById<TextView>(R.id.txtBreedName).text = value?.name ?: ""
            findViewById<TextView>(R.id.txtBreedInfo).text = value?.summary ?: ""
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.breed_item, this, true)
        setOnClickListener {
            val b = breed ?: return@setOnClickListener
            val l = listener
            if (l != null) l.onBreedClick(b)
            else if (clickableItem && context is android.app.Activity) b.showPopup(context)
        }
    }

    /** A row for the breed; it is not added to the parent (the caller adds it). */
    constructor(context: Context, breed: Breed, parent: ViewGroup, clickable: Boolean, showInfo: Boolean) : this(context) {
        this.breed = breed
        clickableItem = clickable
        if (!showInfo) findViewById<TextView>(R.id.txtBreedInfo).visibility = GONE
    }
}
