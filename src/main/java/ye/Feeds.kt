package ye

import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.socialfeed.post.PostActionListener
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import com.quarinex.scanner.persisting.firestore.flow
import database.AppDatabase
import df.Post
import feed.Feed
import feed.FeedItem
import feed.FeedSource
import gf.ResolvableReference
import ke.FeedVariety
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import social.SocialUser
import java.util.Date

/** The feeds shown before the user's feeds are known. */
fun defaultFeeds(): List<String> = listOf(FirestoreDatabase.FEED_LATEST)

/** The feeds the current user can read. */
suspend fun loadFeeds(db: AppDatabase): List<String> = db.feeds()

/** The tab title of a feed. */
fun feedTitle(key: String): CharSequence = when (key) {
    FirestoreDatabase.FEED_LATEST -> MainApp.getAppContext().getString(R.string.social_feed_latest)
    FirestoreDatabase.FEED_FOLLOWING -> MainApp.getAppContext().getString(R.string.social_feed_following)
    else -> key
}

/** Posts of a feed or of one user, newest first, [pageSize] of them. */
class FeedSourceImpl private constructor(
    private val db: AppDatabase,
    override val listener: PostActionListener,
    override val variety: FeedVariety,
    private val posts: suspend (before: Date?, limit: Int) -> List<Post>,
    internal val pageSize: Int,
    internal val transform: (FeedSource, Feed) -> Feed,
    internal val refreshes: Flow<Unit>
) : FeedSource {
    constructor(db: AppDatabase, listener: PostActionListener, variety: FeedVariety, user: ResolvableReference<out SocialUser>) :
        this(db, listener, variety, { before, limit -> db.postsOf(user.id, before, limit) }, 20, { _, feed -> feed }, emptyFlow())

    constructor(db: AppDatabase, listener: PostActionListener, variety: FeedVariety, feedKey: String) :
        this(db, listener, variety, { before, limit -> db.feed(feedKey, before, limit) }, 20, { _, feed -> feed }, emptyFlow())

    override suspend fun loadFeed(): Feed = transform(this, Feed(posts(null, pageSize).map { FeedItem.of(it) }))

    override fun refreshes() = refreshes

    internal fun copy(pageSize: Int = this.pageSize, transform: (FeedSource, Feed) -> Feed = this.transform, refreshes: Flow<Unit> = this.refreshes) =
        FeedSourceImpl(db, listener, variety, posts, pageSize, transform, refreshes)

    /** Changes of the signed-in user and, with [posts], of the stored posts. */
    internal fun changes(posts: Boolean): Flow<Unit> {
        val user = db.currentLoggedinUserFlow().drop(1).map { }
        val store = (db as? FirestoreDatabase)?.firestore?.collection("posts")?.flow()?.drop(1)?.map { }
        return if (posts && store != null) merge(user, store) else user
    }
}

/** The feed as [transform] changes each loaded page. */
fun FeedSourceImpl.withPostTransform(transform: (FeedSource, Feed) -> Feed) = copy(transform = transform)

fun FeedSourceImpl.withPageSize(pageSize: Int) = copy(pageSize = pageSize)

/** Loads again when the signed-in user changes and, with [listenToNewPosts], whenever posts are added, changed or deleted. */
fun FeedSourceImpl.withAutoRefresh(listenToNewPosts: Boolean) = copy(refreshes = changes(listenToNewPosts))
