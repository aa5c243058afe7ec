/*
 * Shows a fixed list of breeds in a RecyclerView. Each row is a BreedItemView held by a
 * BreedListItem, and binding a position gives that row its breed and the one shared listener, so a
 * tap on any row reaches the same listener.
 */
package com.quarinex.scanner.activities

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import breeds.Breed
import com.quarinex.scanner.gui.BreedItemView

/** A fixed list of breeds; a tap on a row goes to the listener. */
class BreedListAdapter(
    private val context: Context,
    private val breeds: List<Breed>,
    private val listener: BreedListItem.OnBreedSelectedListener
) : RecyclerView.Adapter<BreedListItem>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BreedListItem(BreedItemView(context).apply {
        // The row view is built in code, so its layout params are set here: full width, and a
        // height that fits its content.
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: BreedListItem, position: Int) = holder.bind(breeds[position], listener)

    override fun getItemCount() = breeds.size
}
