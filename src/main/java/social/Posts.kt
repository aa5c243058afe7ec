package social

import df.Post
import kotlinx.coroutines.flow.Flow

/** What every post-like item of a feed has. */
abstract class PostBase {
    abstract val id: String
}

/** A post that takes comments. */
interface PostReaction {
    suspend fun answer(comment: NewComment): Post
    suspend fun comments(): List<Post>
    /** Emits whenever the comments change. */
    fun subcommentsShouldRefreshFlow(): Flow<Unit>
    /** The card of the post with its comments. */
    suspend fun toFeedItem(): feed.FeedItem
}

/** replyTo: id of the comment answered, null for a comment on the post itself. */
class NewComment(val text: String, val replyTo: String? = null)
