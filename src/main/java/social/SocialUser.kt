/*
 * Wraps a user's stored fields with the FirestoreDatabase calls that read that user, their follow
 * relations and their posting limit. AuthenticatedSocialUser adds the calls that change data and
 * passes itself to the database as the one acting. A profile edit sets displayName and
 * userDescription through the inherited setters; save() stores them, and endSave() puts back
 * savedName and savedDescription, which start as the values the user was built with. PostingLimit,
 * PostState and UsernameResult are the small results of these calls.
 */
package social

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import auth.AuthService
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import data.GamingProfile
import data.UserStats
import entities.FollowStatistic
import gf.BitmapSource
import gf.ResolvableReference
import gf.StoredImage
import kotlinx.coroutines.flow.Flow
import resolving.Resolvable
import java.util.Date

/** A user as the database holds it. Reading other users is open to everyone, changing anything needs sign-in. */
open class SocialUser internal constructor(
    internal val db: FirestoreDatabase, id: String, displayName: String?, userDescription: String?, anonymous: Boolean,
    imageUri: String?, stats: UserStats, gamingProfile: GamingProfile, internal val lastPostTime: Long?
) : SocialUserBase(id, displayName, userDescription, anonymous, imageUri, stats, gamingProfile) {
    fun updateFlow(): Flow<SocialUser> = db.userFlow(id)
    fun followStatisticFlow(): Flow<FollowStatistic?> = db.followStatisticFlow(id)
    suspend fun reportThisUser(reporter: AuthenticatedSocialUser, text: String) = db.report(reporter, "user", id, text)
    /**
     * The reference is built from the USER kind and this id only, so it can go into an intent.
     */
    fun asResolvable() = ResolvableReference<SocialUser>(ResolvableReference.USER, id)
    /** This user as the signed-in owner; null for anyone else's user. */
    fun owning(): AuthenticatedSocialUser? = db.currentLoggedinUser()?.takeIf { it.id == id }
    /**
     * Followers are the FOLLOWS relations pointing to this id, and following are those starting
     * from it; both return references that are resolved one by one.
     */
    suspend fun followers(): List<Resolvable<SocialUser>> = db.related(FirestoreDatabase.FOLLOWS, to = id)
    suspend fun following(): List<Resolvable<SocialUser>> = db.related(FirestoreDatabase.FOLLOWS, from = id)
    /**
     * A user without a stored image URI gives null, not a placeholder.
     */
    fun getImage(context: Context): BitmapSource<Bitmap>? = imageUri?.let { StoredImage(Uri.parse(it)) }
    /**
     * Example: if the last post was at 1,000,000 ms, the interval were 60,000 ms and now were
     * 1,030,000, the wait is 30,000 ms. At 1,070,000 the difference is negative and becomes null,
     * so posting is allowed now. No earlier post also gives null.
     */
    fun postingLimit() = PostingLimit(lastPostTime?.let { it + FirestoreDatabase.POST_INTERVAL_MS - System.currentTimeMillis() }?.takeIf { it > 0 })
    fun coins() = gamingProfile.points.toInt()
    /** Reads the signed-in user's document again. */
    fun refresh(context: Context) = AuthService.instance.retry()
}

class AuthenticatedSocialUser internal constructor(
    db: FirestoreDatabase, id: String, displayName: String?, userDescription: String?, anonymous: Boolean,
    imageUri: String?, stats: UserStats, gamingProfile: GamingProfile, lastPostTime: Long?
) : SocialUser(db, id, displayName, userDescription, anonymous, imageUri, stats, gamingProfile, lastPostTime) {
    /**
     * These hold the last values known as saved; endSave() copies them back into displayName and
     * userDescription.
     */
    internal var savedName = displayName
    internal var savedDescription = userDescription
    /**
     * Created on first access and then kept for this user object.
     */
    val voteSynchronizer: ne.VoteSynchronizer by lazy { ne.VoteSynchronizer(this) }

    fun blockStatusFlow(other: SocialUser): Flow<Boolean> = db.relationFlow(FirestoreDatabase.BLOCKS, id, other.id)
    /**
     * block and unblock write the same BLOCKS relation from this user to the other, with true or
     * false; follow and unfollow do the same for FOLLOWS.
     */
    suspend fun block(other: SocialUser) = db.relate(FirestoreDatabase.BLOCKS, this, other.id, true)
    suspend fun unblock(other: SocialUser) = db.relate(FirestoreDatabase.BLOCKS, this, other.id, false)
    suspend fun blockedUsers(): List<Resolvable<SocialUser>> = db.related(FirestoreDatabase.BLOCKS, from = id)
    suspend fun isFollowing(other: SocialUser) = db.isRelated(FirestoreDatabase.FOLLOWS, id, other.id)
    suspend fun follow(other: SocialUser) = db.relate(FirestoreDatabase.FOLLOWS, this, other.id, true)
    suspend fun unfollow(other: SocialUser) = db.relate(FirestoreDatabase.FOLLOWS, this, other.id, false)
    suspend fun loadPostState(): PostState = db.loadPostState(this)
    suspend fun updateProfilePicture(bitmap: Bitmap) = db.updateProfilePicture(this, bitmap)
    /** Stores the name and description set before; throws InvalidUsernameChoice for a name that is not allowed. */
    suspend fun save() = db.saveProfile(this)
    /** Ends an edit: whatever was set but not saved is dropped. */
    fun endSave() { displayName = savedName; userDescription = savedDescription }
    suspend fun deleteAccount(activity: Activity) = db.deleteAccount(this, activity)
}

/** remainingWaitTime: milliseconds until the user may post or comment again, null when now. */
class PostingLimit(val remainingWaitTime: Long?)

/**
 * Allowed lets the user post; Blocked carries the date on which the block ends.
 */
sealed class PostState {
    object Allowed : PostState()
    class Blocked(val until: Date) : PostState()
}

/**
 * Instances come only from valid() and invalid(), so a valid result has no message and an invalid
 * one has one.
 */
class UsernameResult private constructor(private val ok: Boolean, private val text: CharSequence?) {
    fun valid() = ok
    fun message() = text
    /**
     * Gives the message when invalid, and a fixed text when valid, as text has no message then.
     */
    override fun toString() = text?.toString() ?: "valid username"

    companion object {
        fun valid() = UsernameResult(true, null)
        fun invalid(message: CharSequence) = UsernameResult(false, message)
    }
}
