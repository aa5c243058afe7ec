/*
 * Post holds one stored post, or a comment when parentId is set, and passes most actions (author,
 * answer, comments, report, delete) to the database object it was built with. PostResult carries
 * the reason a post or comment was refused.
 */
package df

import android.graphics.Bitmap
import android.net.Uri
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import gf.BitmapSource
import gf.ResolvableReference
import gf.StoredImage
import kotlinx.coroutines.flow.Flow
import social.AuthenticatedSocialUser
import social.NewComment
import social.PostBase
import social.PostReaction
import social.SocialUser
import java.util.Date

/** A post or a comment (parentId set) as the database holds it. */
class Post internal constructor(
    private val db: FirestoreDatabase, override val id: String, val authorId: String, val text: String?, val time: Date,
    val imageUri: String?, val breeds: List<String>, val parentId: String?, val commentCount: Int
) : PostBase(), PostReaction {
    /**
     * The reference keeps only the kind and id, so resolving it later reads the post again from
     * the database instead of reusing this object.
     */
    fun asResolvable() = ResolvableReference<Post>(ResolvableReference.POST, id)
    fun asPostReaction(): PostReaction? = this
    suspend fun author(): SocialUser? = db.user(authorId)
    /**
     * Without an image uri this is null; otherwise the stored string is only parsed here, and the
     * file is read when the StoredImage is resolved.
     */
    fun image(): BitmapSource<Bitmap>? = imageUri?.let { StoredImage(Uri.parse(it)) }
    override suspend fun answer(comment: NewComment) = db.answer(this, comment)
    override suspend fun comments() = db.comments(id)
    override fun subcommentsShouldRefreshFlow(): Flow<Unit> = db.commentsChangedFlow(id)
    /**
     * Loads the post again so the card shows current data, and falls back to this instance when
     * that load returns null.
     */
    override suspend fun toFeedItem() = feed.FeedItem.of(db.post(id) ?: this, withComments = true)
    suspend fun report(reporter: AuthenticatedSocialUser, text: String) = db.report(reporter, "post", id, text)
    /** Only the author may delete a post. */
    suspend fun delete() = db.deletePost(this)
}

/** Why a post or comment was refused. */
class PostResult(val message: String?) {
    /**
     * A refusal without a message still shows a generic text.
     */
    override fun toString() = message ?: "invalid post"
}
