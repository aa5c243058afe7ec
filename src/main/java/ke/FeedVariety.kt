package ke

import android.graphics.Color
import com.quarinex.scanner.gui.socialfeed.post.PostActionListener
import database.AppDatabase
import df.Post
import resolving.Resolvable

/**
 * How the cards of a feed look ([style]); the screen of one post also gives the post, the database and the
 * listener its cards use.
 */
class FeedVariety(
    val style: Style,
    val db: AppDatabase? = null,
    val listener: PostActionListener? = null,
    val post: Resolvable<out Post>? = null
) {
    constructor(db: AppDatabase, listener: PostActionListener, style: Style, post: Resolvable<out Post>) : this(style, db, listener, post)

    /** [color]: of the author's name; [showImage]: the post's picture; [showActions]: report and delete; [grid]: a grid's cell, only the picture as a square tile. */
    data class Style(val color: Int = Color.DKGRAY, val showImage: Boolean = true, val showActions: Boolean = true, val grid: Boolean = false) {
        companion object {
            fun default() = Style()
        }
    }
}
