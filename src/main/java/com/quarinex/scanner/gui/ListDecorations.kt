/*
 * Two RecyclerView decorations: one indents and separates every item after the first, and the
 * other pads every item alike.
 */
package com.quarinex.scanner.gui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Comments below a post: indented, with a thin line between them. */
class CommentListDecoration : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = 0x22000000 }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val density = view.resources.displayMetrics.density
        // Position 0, and -1 while an item is being removed, gets no offset; later items are
        // indented 24dp and get at least 1px of bottom space, where onDraw paints the line.
        if (parent.getChildAdapterPosition(view) > 0) outRect.set((24 * density).toInt(), 0, 0, density.toInt().coerceAtLeast(1))
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) > 0) c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), child.bottom + 1f, paint)
        }
    }
}

/** The same space (8dp) around every card of a list or grid. */
class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // 4dp on each side of every item gives 8dp between two neighbours but only 4dp at the list
        // edges.
        val space = (4 * view.resources.displayMetrics.density).toInt()
        outRect.set(space, space, space, space)
    }
}
