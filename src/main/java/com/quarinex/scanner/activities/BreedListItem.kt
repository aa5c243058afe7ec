package com.quarinex.scanner.activities

import androidx.recyclerview.widget.RecyclerView
import breeds.Breed
import com.quarinex.scanner.gui.BreedItemView

/** A row of [BreedListAdapter]: one breed; a tap reports it to the listener. */
class BreedListItem(val view: BreedItemView) : RecyclerView.ViewHolder(view) {

    interface OnBreedSelectedListener {
        fun onBreedSelected(breed: Breed)
    }

    fun bind(breed: Breed, listener: OnBreedSelectedListener) {
        view.breed = breed
        view.listener = object : BreedItemView.BreedItemListener {
            override fun onBreedClick(breed: Breed) = listener.onBreedSelected(breed)
        }
    }
}
