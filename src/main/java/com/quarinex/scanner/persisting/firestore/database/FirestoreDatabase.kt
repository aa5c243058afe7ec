/*
 * Most request methods first call requireOnline or requireLogin, which also checks the network, so
 * an offline call fails before touching the store. userFrom and postFrom turn raw document maps
 * into SocialUser and Post objects, with defaults for absent fields. query, shared by feed and
 * postsOf, pages top-level posts newest first and drops authors that the current user blocks.
 * write, shared by sendPost and answer, stamps author, time and a zero comment count and records
 * the author's lastPost. Relation documents keyed {from}_{to} back relate, isRelated,
 * relationFlow, related and the following feed.
 */
package com.quarinex.scanner.persisting.firestore.database

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import auth.AuthService
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.persisting.database.InvalidPermissionForUpdate
import com.quarinex.scanner.persisting.database.InvalidPost
import com.quarinex.scanner.persisting.database.InvalidPostChoice
import com.quarinex.scanner.persisting.database.InvalidUsernameChoice
import com.quarinex.scanner.persisting.database.IsOfflineError
import com.quarinex.scanner.persisting.database.LoginOnlyFeature
import com.quarinex.scanner.persisting.firestore.await
import com.quarinex.scanner.persisting.firestore.flow
import data.GamingProfile
import data.UserStats
import database.AppDatabase
import df.Post
import df.PostResult
import entities.FollowStatistic
import gf.ResolvableReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import resolving.Resolvable
import social.AuthenticatedSocialUser
import social.DBPost
import social.NewComment
import social.PostState
import social.SocialUser
import social.UsernameResult
import sync.HistoryEntrySyncer
import java.io.File
import java.util.Date

/**
 * The database over Firestore. Documents: users/{uid}, follows/{from}_{to}, blocks/{from}_{to}, reports/{id},
 * posts/{id} (a comment has a parent). Users and follow lists are read from what the store holds, offline too; every
 * other request needs a network connection (else IsOfflineError); every change needs a signed-in, non-guest user
 * (else LoginOnlyFeature).
 */
open class FirestoreDatabase(val firestore: FirebaseFirestore) : AppDatabase {
    init {
        // The backend's functions, run in-process: alivePing records when a user was last active.
        FirebaseFunctions.getInstance().register("alivePing") { data ->
            AuthService.instance.uid?.let { firestore.document("alive/$it").set(mapOf("time" to System.currentTimeMillis(), "data" to data)) }
            null
        }
    }
    /**
     * Read anew on each use from MainApp, for system services, strings and the files folder.
     */
    private val context: Context get() = MainApp.getAppContext()
    override val historyEntrySyncer = HistoryEntrySyncer(this)
    internal fun users() = firestore.collection("users")
    private fun posts() = firestore.collection("posts")

    private fun requireOnline() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null activeNetworkInfo, meaning no active network, fails the != true test and counts
        // as offline.
        @Suppress("DEPRECATION")
        if (cm.activeNetworkInfo?.isConnected != true) throw IsOfflineError("No internet connection")
    }

    /** The signed-in non-guest user, who must be [user] when given. */
    private fun requireLogin(user: SocialUser? = null): AuthenticatedSocialUser {
        // Order matters: the network is checked first, so an offline caller gets IsOfflineError
        // even when signed out. Then a missing or guest user gets LoginOnlyFeature, and then
        // acting for another user is refused.
        requireOnline()
        val current = currentLoggedinUser()
        if (current == null || current.isAnonymous) throw LoginOnlyFeature()
        if (user != null && user.id != current.id) throw InvalidPermissionForUpdate("${current.id} can not act for ${user.id}")
        return current
    }

    override fun currentLoggedinUser() = AuthService.instance.currentUser
    override fun currentLoggedinUserFlow() = AuthService.instance.currentUserFlow
    override fun getUserByID(id: String) = ResolvableReference<SocialUser>(ResolvableReference.USER, id)
    override fun postByID(id: String) = ResolvableReference<Post>(ResolvableReference.POST, id)

    /**
     * Dispatches a reference's kind to the matching loader; an unknown kind resolves to null
     * rather than throwing.
     */
    suspend fun resolve(kind: String, id: String): Any? = when (kind) {
        ResolvableReference.USER -> user(id)
        ResolvableReference.POST -> post(id)
        else -> null
    }

    // Users

    internal fun userFrom(s: DocumentSnapshot): SocialUser? {
        // A missing document has no data and yields null. The document whose id equals the auth
        // uid becomes an AuthenticatedSocialUser; any other becomes a plain SocialUser.
        val d = s.data ?: return null
        // An absent or non-numeric counter reads as 0.
        fun long(f: String) = (d[f] as? Number)?.toLong() ?: 0L
        // Reads a map field of numbers as key to Long; an absent or differently typed field gives
        // an empty map.
        @Suppress("UNCHECKED_CAST")
        fun times(f: String) = (d[f] as? Map<String, Number>)?.mapValues { it.value.toLong() } ?: emptyMap()
        val stats = UserStats(long("scans"), long("reruns"), long("humanScans"), long("recognitions"), times("scanned"))
        val profile = GamingProfile(long("points"), stats, times("unlocked"))
        // Name, description and image may be absent and stay null. anonymous is true unless the
        // field is stored as false, so a user document without it counts as a guest.
        val name = d["name"] as String?
        val description = d["description"] as String?
        val anonymous = d["anonymous"] != false
        val image = d["image"] as String?
        val lastPost = d["lastPost"] as Long?
        return if (s.id == AuthService.instance.uid) AuthenticatedSocialUser(this, s.id, name, description, anonymous, image, stats, profile, lastPost)
        else SocialUser(this, s.id, name, description, anonymous, image, stats, profile, lastPost)
    }

    /**
     * Returns null when no document exists for the id.
     */
    suspend fun user(id: String): SocialUser? = userFrom(users().document(id).get().await())
    /**
     * Snapshots of a missing or deleted document are skipped rather than emitted.
     */
    fun userFlow(id: String): Flow<SocialUser> = users().document(id).flow().mapNotNull { userFrom(it) }

    override suspend fun usernameAllowed(name: String): UsernameResult {
        requireOnline()
        // The rules apply to the trimmed name, e.g. "  Jo " becomes "Jo", two characters, which is
        // too short.
        val n = name.trim()
        // Each branch yields a message resource, except the valid case, which returns straight out
        // of the when.
        val problem = when {
            n.length < 3 -> R.string.username_too_short
            n.length > 20 -> R.string.username_too_long
            // Allows letters and digits of any script plus dot, underscore and hyphen; a space
            // inside the name fails.
            !n.matches(Regex("[\\p{L}\\p{N}._-]+")) -> R.string.username_invalid_characters
            // Uniqueness ignores case through the stored nameLower field. A match on the caller's
            // own document doesn't count as taken, so keeping one's own name passes.
            users().whereEqualTo("nameLower", n.lowercase()).get().await().documents.any { it.id != AuthService.instance.uid } ->
                R.string.username_taken
            else -> return UsernameResult.valid()
        }
        return UsernameResult.invalid(context.getString(problem))
    }

    suspend fun saveProfile(user: AuthenticatedSocialUser) {
        requireLogin(user)
        val name = user.displayName?.trim()
        // The name is checked only when it differs from the stored one. A changed name that is
        // null is checked as empty and fails as too short.
        if (name != user.savedName) {
            val result = usernameAllowed(name ?: "")
            if (!result.valid()) throw InvalidUsernameChoice(result)
        }
        // A blank description is stored as null.
        val description = user.userDescription?.trim()?.takeIf { it.isNotEmpty() }
        users().document(user.id).update(mapOf("name" to name, "nameLower" to name?.lowercase(), "description" to description)).await()
        // The local copies change only after the write succeeded; if update throws, the user
        // object keeps its old values.
        user.savedName = name; user.savedDescription = description
        user.displayName = name; user.userDescription = description
    }

    suspend fun updateProfilePicture(user: AuthenticatedSocialUser, bitmap: Bitmap) {
        requireLogin(user)
        // The picture goes to a new local file named with the user id and the current time; the
        // document keeps that file's URI string.
        users().document(user.id).update("image", saveImage("user_${user.id}_${System.currentTimeMillis()}", bitmap).toString()).await()
    }

    /** Signs the user out (a new guest account follows) and removes the account with its posts and relations. */
    suspend fun deleteAccount(user: AuthenticatedSocialUser, activity: Activity) {
        requireLogin(user)
        AuthService.instance.signOut(activity)
        // Four queries: follows and blocks, each with the user at either end.
        for (kind in listOf(FOLLOWS, BLOCKS)) for (field in listOf("from", "to"))
            firestore.collection(kind).whereEqualTo(field, user.id).get().await().documents.forEach { it.reference.delete() }
        // Matches every document authored by the user, comments included, since the query filters
        // only on author.
        posts().whereEqualTo("author", user.id).get().await().documents.forEach { it.reference.delete() }
        users().document(user.id).delete().await()
    }

    private suspend fun saveImage(name: String, bitmap: Bitmap): Uri = withContext(Dispatchers.IO) {
        // Files live under filesDir/store; mkdirs creates the folder on first use, and a repeated
        // name overwrites the earlier file.
        val file = File(File(context.filesDir, "store").apply { mkdirs() }, "$name.jpg")
        // JPEG at quality 90; use closes the stream even when compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Uri.fromFile(file)
    }

    // Follows and blocks: documents {kind}/{from}_{to}

    suspend fun relate(kind: String, user: AuthenticatedSocialUser, other: String, on: Boolean) {
        requireLogin(user)
        // Checked after login, so a user can neither follow nor block themselves.
        if (other == user.id) throw InvalidPermissionForUpdate("A user can not $kind themselves")
        val doc = firestore.collection(kind).document("${user.id}_$other")
        // Turning a relation off only deletes its document; deleting an absent document succeeds
        // too.
        if (!on) return doc.delete().await().let { }
        // A follow is refused when the other user has blocked this one, which is read from
        // blocks/{other}_{user}.
        if (kind == FOLLOWS && isRelated(BLOCKS, other, user.id)) throw InvalidPermissionForUpdate("$other blocked ${user.id}")
        // set overwrites, so relating twice only refreshes the time.
        doc.set(mapOf("from" to user.id, "to" to other, "time" to System.currentTimeMillis())).await()
        // Blocking ends following in both directions: when a blocks b, follows/a_b and follows/b_a
        // are deleted.
        if (kind == BLOCKS) listOf("${user.id}_$other", "${other}_${user.id}").forEach { firestore.collection(FOLLOWS).document(it).delete().await() }
    }

    suspend fun isRelated(kind: String, from: String, to: String): Boolean {
        requireOnline()
        // A relation exists exactly when its {from}_{to} document does.
        return firestore.collection(kind).document("${from}_$to").get().await().exists()
    }

    /**
     * The live form of isRelated, without the online check; it emits again on each change of that
     * one document.
     */
    fun relationFlow(kind: String, from: String, to: String): Flow<Boolean> =
        firestore.collection(kind).document("${from}_$to").flow().map { it.exists() }

    /** The other ends of [kind] relations from or to a user. */
    suspend fun related(kind: String, from: String? = null, to: String? = null): List<Resolvable<SocialUser>> {
        // Given from, lists the users it points to (field to); otherwise lists the users pointing
        // at to. The newest relation comes first, by the stored time.
        val field = if (from != null) "from" else "to"
        return firestore.collection(kind).whereEqualTo(field, from ?: to).orderBy("time", Query.Direction.DESCENDING).get().await()
            .documents.map { getUserByID(it.getString(if (from != null) "to" else "from")!!) }
    }

    /**
     * requireOnline runs when the flow is collected, not when it is created, so an offline
     * collector gets IsOfflineError from the flow.
     */
    fun followStatisticFlow(id: String): Flow<FollowStatistic?> = flow {
        requireOnline()
        val follows = firestore.collection(FOLLOWS)
        // followers counts documents pointing to id, and following counts those from id. combine
        // emits only once both queries have delivered a snapshot, then again on each change of
        // either.
        emitAll(combine(follows.whereEqualTo("to", id).flow(), follows.whereEqualTo("from", id).flow()) { followers, following ->
            FollowStatistic(followers.size(), following.size())
        })
    }

    suspend fun report(reporter: AuthenticatedSocialUser, kind: String, target: String, text: String) {
        requireLogin(reporter)
        // The report gets a generated document id; kind and target are stored as given.
        firestore.collection("reports").add(mapOf("reporter" to reporter.id, "kind" to kind, "target" to target,
            "text" to text, "time" to System.currentTimeMillis())).await()
    }

    // Posts

    private fun postFrom(s: DocumentSnapshot): Post? {
        // A missing document gives null; absent breeds give an empty list, and an absent comment
        // count gives 0.
        val d = s.data ?: return null
        @Suppress("UNCHECKED_CAST")
        return Post(this, s.id, d["author"] as String, d["text"] as String?, Date(d["time"] as Long), d["image"] as String?,
            d["breeds"] as? List<String> ?: emptyList(), d["parent"] as String?, (d["comments"] as? Number)?.toInt() ?: 0)
    }

    /**
     * Unlike user, reading a post needs a connection.
     */
    suspend fun post(id: String): Post? { requireOnline(); return postFrom(posts().document(id).get().await()) }

    private suspend fun query(q: Query, before: Date?, limit: Int): List<Post> {
        requireOnline()
        // Authors blocked by the current user, or none when nobody is signed in. They are removed
        // after the limit is applied, so a page can hold fewer than limit posts.
        val blocked = currentLoggedinUser()?.let { u -> firestore.collection(BLOCKS).whereEqualTo("from", u.id).get().await().documents.map { it.get("to") } }.orEmpty()
        // With before set, only posts strictly older than it are returned, newest first. Passing
        // the time of a page's last post therefore yields the posts after that page.
        return (if (before != null) q.whereLessThan("time", before.time) else q).orderBy("time", Query.Direction.DESCENDING)
            .limit(limit.toLong()).get().await().documents.mapNotNull { postFrom(it) }.filter { it.authorId !in blocked }
    }

    /**
     * Guests and signed-out users get only the latest feed.
     */
    override suspend fun feeds(): List<String> =
        if (currentLoggedinUser()?.isAnonymous == false) listOf(FEED_LATEST, FEED_FOLLOWING) else listOf(FEED_LATEST)

    override suspend fun feed(key: String, before: Date?, limit: Int): List<Post> {
        // Top-level posts only, since comments carry a parent id.
        val top = posts().whereEqualTo("parent", null)
        return when (key) {
            FEED_LATEST -> query(top, before, limit)
            FEED_FOLLOWING -> {
                val user = currentLoggedinUser() ?: return emptyList()
                // The ids of the followed users; related returns ResolvableReference values, which
                // this cast relies on.
                val authors = related(FOLLOWS, from = user.id).map { (it as ResolvableReference<*>).id }
                // whereIn refuses an empty list, so following no one gives an empty feed without a
                // query.
                if (authors.isEmpty()) emptyList() else query(top.whereIn("author", authors), before, limit)
            }
            else -> throw IllegalArgumentException("Unknown feed $key")
        }
    }

    /**
     * One user's top-level posts, paged like the feeds.
     */
    override suspend fun postsOf(userId: String, before: Date?, limit: Int) =
        query(posts().whereEqualTo("parent", null).whereEqualTo("author", userId), before, limit)

    suspend fun loadPostState(user: AuthenticatedSocialUser): PostState {
        requireLogin(user)
        val since = System.currentTimeMillis() - DAY_MS
        // Times of the user's top-level posts within the last day, oldest first; comments don't
        // count.
        val recent = posts().whereEqualTo("author", user.id).whereEqualTo("parent", null).get().await().documents
            .mapNotNull { it.getLong("time") }.filter { it > since }.sorted()
        // Posting is blocked until the post that keeps the count at the limit leaves the window.
        // E.g. six posts at t1..t6 give recent[6 - 5] = t2; one day after t2, only t3..t6 remain,
        // four, which is under the limit of five.
        return if (recent.size < MAX_POSTS_PER_DAY) PostState.Allowed else PostState.Blocked(Date(recent[recent.size - MAX_POSTS_PER_DAY] + DAY_MS))
    }

    private fun checkText(text: String?, required: Boolean) {
        // When text is required, as for comments, it must not be blank; a post's text may be null
        // or blank.
        if (required && text.isNullOrBlank()) throw InvalidPostChoice(PostResult(context.getString(R.string.post_text_empty)))
        // Counts the untrimmed length: 1001 characters fail against MAX_TEXT 1000.
        if ((text?.length ?: 0) > MAX_TEXT) throw InvalidPostChoice(PostResult(context.getString(R.string.post_text_too_long, MAX_TEXT)))
    }

    private suspend fun write(author: AuthenticatedSocialUser, fields: Map<String, Any?>): Post {
        val now = System.currentTimeMillis()
        val doc = posts().document()
        // The fixed fields come last in the +, so they override any same keys in fields; a new
        // post starts with zero comments.
        doc.set(fields + mapOf("author" to author.id, "time" to now, "comments" to 0)).await()
        // Records the author's latest post time on the user document.
        users().document(author.id).update("lastPost", now).await()
        // Reading the document back yields the Post as stored, through the same conversion that
        // queries use.
        return postFrom(doc.get().await())!!
    }

    /** A new post with its image (and the history entry it shows); refused while the user's post state is blocked. */
    suspend fun sendPost(author: AuthenticatedSocialUser, text: String?, bitmap: Bitmap, breeds: Collection<String>,
                         historyTimestamp: Long? = null, location: String? = null): Post {
        requireLogin(author)
        checkText(text, false)
        // A Blocked state refuses the post before anything is saved.
        val state = loadPostState(author)
        if (state is PostState.Blocked) throw InvalidPostChoice(PostResult(context.getString(R.string.post_limit_reached)))
        // This id names only the image file; the document gets its own generated id in write.
        val id = "post_${author.id}_${System.currentTimeMillis()}"
        // history links the post to the author's entry as {author}_{timestamp}. The trimmed text,
        // the image's file URI and the breed keys are stored with it.
        return write(author, mapOf("text" to text?.trim(), "image" to saveImage(id, bitmap).toString(), "breeds" to breeds.toList(), "parent" to null,
            "history" to historyTimestamp?.let { "${author.id}_$it" }, "location" to location))
    }

    override suspend fun sendNewPost(post: DBPost) {
        // Called with no user, requireLogin returns whoever is signed in, so the post is sent as
        // that user.
        sendPost(requireLogin(), post.description, post.bitmap, post.breedKeys, post.historyTimestamp, post.location)
    }

    suspend fun answer(post: Post, comment: NewComment): Post {
        val author = requireLogin()
        checkText(comment.text, true)
        // Comments are refused while the author's posting limit reports a wait time.
        if (author.postingLimit().remainingWaitTime != null) throw InvalidPostChoice(PostResult(context.getString(R.string.post_wait)))
        val parent = posts().document(post.id)
        // Answering a post that is gone fails with InvalidPost before anything is written.
        if (!parent.get().await().exists()) throw InvalidPost(post.id)
        parent.update("comments", FieldValue.increment(1)).await() // before the write: the comment's write refreshes the screen
        return write(author, mapOf("text" to comment.text.trim(), "parent" to post.id, "replyTo" to comment.replyTo))
    }

    suspend fun comments(postId: String): List<Post> {
        requireOnline()
        // Oldest first, so a thread reads from top to bottom.
        return posts().whereEqualTo("parent", postId).orderBy("time").get().await().documents.mapNotNull { postFrom(it) }
    }

    /**
     * The first snapshot only reflects the current comments, so drop(1) passes only later changes,
     * each as a bare Unit signal.
     */
    fun commentsChangedFlow(postId: String): Flow<Unit> = posts().whereEqualTo("parent", postId).flow().drop(1).map { }

    suspend fun deletePost(post: Post) {
        val user = requireLogin()
        // Only the author may delete, whoever is signed in.
        if (post.authorId != user.id) throw InvalidPermissionForUpdate("Only the author may delete post ${post.id}")
        // The post's comments go first; for a comment this finds nothing.
        posts().whereEqualTo("parent", post.id).get().await().documents.forEach { it.reference.delete() }
        // Deleting a comment lowers its parent's count by one, matching the increment in answer.
        post.parentId?.let { posts().document(it).update("comments", FieldValue.increment(-1)).await() }
        posts().document(post.id).delete().await()
    }

    companion object {
        const val FOLLOWS = "follows"
        const val BLOCKS = "blocks"
        const val FEED_LATEST = "latest"
        const val FEED_FOLLOWING = "following"
        /** Time between two posts or comments of one user. */
        const val POST_INTERVAL_MS = 15_000L
        /**
         * Top-level posts allowed per rolling day, as counted in loadPostState.
         */
        const val MAX_POSTS_PER_DAY = 5
        /**
         * Most characters allowed in a post or comment text.
         */
        const val MAX_TEXT = 1000
        /**
         * 86,400,000 ms.
         */
        private const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
