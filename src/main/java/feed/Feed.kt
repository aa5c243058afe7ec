package feed

import com.quarinex.scanner.gui.socialfeed.post.PostActionListener
import df.Post
import ke.FeedVariety
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import social.PostBase
import social.SocialUser
import java.util.Date

/**
 * One card of a feed: a post, or another post-like item (a report, a reported user), with its author and text.
 * A post shown with its comments carries them too, oldest first.
 */
data class FeedItem(
    val post: PostBase,
    val author: SocialUser?,
    val text: String?,
    val time: Date?,
    val comments: List<FeedItem> = emptyList()
) {
    companion object {
        suspend fun of(post: Post, withComments: Boolean = false): FeedItem = FeedItem(post, post.author(), post.text, post.time,
            if (withComments) post.comments().map { of(it) } else emptyList())
    }
}

/** The loaded cards of a feed. */
data class Feed(val items: List<FeedItem>)

/** Where the cards of a feed come from, how they look and who handles the actions on them. */
interface FeedSource {
    val listener: PostActionListener
    val variety: FeedVariety
    suspend fun loadFeed(): Feed?
    /** Emits whenever the feed should be loaded again. */
    fun refreshes(): Flow<Unit> = emptyFlow()
}
