package mf

import android.content.Context
import androidx.annotation.StringRes
import com.quarinex.scanner.MainApp

/** The string of [id] (from the app's resources unless a [context] is given). */
fun get(@StringRes id: Int, context: Context = MainApp.getAppContext()): String = context.getString(id)

/**
 * How many items of [itemWidth] pixels fit next to each other across the screen, each with its margins
 * ([itemToItemPadding] on the left, three times that on the right, as the badge grids lay them out); at least 1.
 */
fun calculateColumnCount(context: Context, itemWidth: Int, itemToItemPadding: Int): Int =
    maxOf(1, context.resources.displayMetrics.widthPixels / (itemWidth + 4 * itemToItemPadding))
