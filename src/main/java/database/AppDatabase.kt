package database

import df.Post
import gf.ResolvableReference
import kotlinx.coroutines.flow.Flow
import social.AuthenticatedSocialUser
import social.DBPost
import social.SocialUser
import social.UsernameResult
import sync.HistoryEntrySyncer
import java.util.Date

/** The app's database: users, posts, follows, blocks and reports. */
interface AppDatabase {
    /** The signed-in user (a guest account while nobody signed in), null before sign-in finished. */
    fun currentLoggedinUser(): AuthenticatedSocialUser?
    fun currentLoggedinUserFlow(): Flow<AuthenticatedSocialUser?>
    suspend fun usernameAllowed(name: String): UsernameResult
    fun getUserByID(id: String): ResolvableReference<SocialUser>
    fun postByID(id: String): ResolvableReference<Post>
    /** Keys of the feeds the current user can read. */
    suspend fun feeds(): List<String>
    /** Newest posts of a feed, older than [before] when given. */
    suspend fun feed(key: String, before: Date?, limit: Int): List<Post>
    suspend fun postsOf(userId: String, before: Date?, limit: Int): List<Post>
    /** Posts [post] as the signed-in user. */
    suspend fun sendNewPost(post: DBPost)
    /** Copies the local history to the signed-in user's remote history. */
    val historyEntrySyncer: HistoryEntrySyncer
}
