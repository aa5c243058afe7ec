package util

import java.util.Locale

object NumberFormatting {
    /** A count for a small label: 999, 1.2K, 45K, 3.4M. */
    @JvmStatic
    fun formatCount(count: Int): CharSequence = when {
        count < 1000 -> count.toString()
        count < 10_000 -> String.format(Locale.getDefault(), "%.1fK", count / 1000.0)
        count < 1_000_000 -> "${count / 1000}K"
        else -> String.format(Locale.getDefault(), "%.1fM", count / 1_000_000.0)
    }
}
