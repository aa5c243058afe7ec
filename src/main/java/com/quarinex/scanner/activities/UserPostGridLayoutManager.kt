package com.quarinex.scanner.activities

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/*
 * The layout manager that shows the user post as a grid of 4 items each row
 * without the ability to scroll vertically.
 */
internal class UserPostGridLayoutManager(context: Context) : GridLayoutManager(context, 4) {
    /**
     * Vertical drags are not consumed by the grid itself.
     */
    override fun canScrollVertically(): Boolean = false
}
