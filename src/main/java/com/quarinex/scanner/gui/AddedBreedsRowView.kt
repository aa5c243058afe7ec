package com.quarinex.scanner.gui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import df.BreedLookup
import breeds.Breed

/**
 * This view represents a list of breeds. It contains an internal RecyclerView to show the breeds.
 * The interaction is then very similar to the RecyclerView's adapter. You can listen to changes by
 * providing a [BreedListener] and set the breeds using [breeds].
 */
class AddedBreedsRowView : LinearLayout {
    /**
     * Only one listener is held, and it may be null; every callback below is skipped when it is
     * null.
     */
    var listener: BreedListener? = null

    private val adapter: BreedsAdapter by lazy { BreedsAdapter(mutableListOf()) }
    private val recyclerView: RecyclerView by lazy {
        RecyclerView(context).apply {
            // Lazy delegates let this read layoutManager and adapter even though they are declared
            // later; each is created on first access.
            layoutManager = this@AddedBreedsRowView.layoutManager
            adapter = this@AddedBreedsRowView.adapter
        }
    }
    private val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        addView(recyclerView)
    }

    private fun requestRemoval(breed: Breed) {
        // Removal goes ahead when there is no listener. Only an explicit false from confirmRemoval
        // blocks it.
        val removalDenied = listener?.confirmRemoval(breed)?.not() ?: false
        if (!removalDenied) {
            removeBreed(breed)
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list. onBreedRemoved fires after
     * the adapter is notified, and onBreedsChanged is not called here.
     */
    fun removeBreedAt(index: Int) {
        val removedBreed = adapter.breeds.removeAt(index)
        adapter.notifyItemRemoved(index)
        listener?.onBreedRemoved(removedBreed)
    }

    fun removeBreed(breed: Breed) {
        // Matches by equals, so with duplicates only the first occurrence is removed. An absent
        // breed is a no-op.
        val index = adapter.breeds.indexOf(breed)
        if (index >= 0) {
            removeBreedAt(index)
        }
    }

    /**
     * Sets the current breeds. This is the main way to change the breeds and does nothing if the
     * new breeds are the same as the current ones.
     * This function converts the breed keys to [Breed] objects and calls [setBreeds].
     */
    fun setBreedKeys(breedKeys: List<String>) {
        this.breeds = breedKeys.map { BreedLookup.find(it) }
    }

    var breeds: List<Breed>
        /**
         * Returns the current breeds.
         */
        get() = adapter.breeds
        /**
         * Sets the current breeds. This is the main way to change the breeds and does nothing if the
         * new breeds are the same as the current ones.
         */
        set(value) {
            // List equality compares elements in order, so a new list with the same contents skips
            // the notify and both callbacks.
            if (value == adapter.breeds) return
            // Still refers to the previous list after the swap below, because the adapter gets a
            // fresh list instead of mutating this one.
            val oldBreeds = adapter.breeds

            // Copies the input so later removals never mutate the caller's list or the new list
            // passed to onBreedsChanged.
            adapter.breeds = value.toMutableList()
            adapter.notifyDataSetChanged()

            listener?.onBreedsChanged(oldBreeds, value)
        }

    private class BreedViewHolder(val view: BreedItemView) : RecyclerView.ViewHolder(view)

    private inner class BreedsAdapter(
        var breeds: MutableList<Breed>
    ) : RecyclerView.Adapter<BreedViewHolder>(), BreedItemView.BreedItemListener {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BreedViewHolder {
            val v = BreedItemView(parent.context)
            v.listener = this
            return BreedViewHolder(v)
        }

        override fun onBreedClick(breed: Breed) {
            requestRemoval(breed)
        }

        override fun onBindViewHolder(holder: BreedViewHolder, position: Int) {
            holder.view.breed = breeds[position]
        }

        override fun getItemCount(): Int = breeds.size
    }

    interface BreedListener {
        /**
         * Called **before** the breed gets removed from the list. Return false to prevent removal.
         */
        fun confirmRemoval(breed: Breed): Boolean

        /**
         * Called when a breed has been removed from the list
         */
        fun onBreedRemoved(breed: Breed)

        /**
         * Called when the breed list has been changed
         */
        fun onBreedsChanged(old: List<Breed>, new: List<Breed>) {}
    }
}
