package push

import android.content.Context
import com.quarinex.horsescanner.R
import database.AppDatabase

/**
 * A push message of the community: someone commented on a post, posted, or follows the user. The data map
 * carries "type" (comment, post, follow), "senderId", "postId" for posts and comments, and "text" optionally.
 */
class PushMessage private constructor(val type: Type, private val senderId: String?, val postId: String?, val text: String?) {
    enum class Type(val key: String, val textResId: Int) {
        COMMENT("comment", R.string.push_comment), POST("post", R.string.push_post), FOLLOW("follow", R.string.push_follow)
    }

    fun senderId() = senderId

    /** What the notification says; the sender is named as the database knows them. */
    suspend fun buildText(context: Context, db: AppDatabase): CharSequence {
        val name = senderId?.let { runCatching { db.getUserByID(it).resolve()?.displayName }.getOrNull() }
            ?: context.getString(R.string.push_someone)
        val headline = context.getString(type.textResId, name)
        return if (text.isNullOrBlank()) headline else "$headline: $text"
    }

    /** Messages about the same post (or, for follows, from the same user) replace each other's notification. */
    fun notificationId(db: AppDatabase): Int = (type.key + (postId ?: senderId.orEmpty())).hashCode()

    companion object {
        /** The message, or null when its type is unknown or a post message lacks its post. */
        @JvmStatic
        fun parse(data: Map<String, String>): PushMessage? {
            val type = Type.values().firstOrNull { it.key == data["type"] } ?: return null
            val postId = data["postId"]
            if (type != Type.FOLLOW && postId.isNullOrEmpty()) return null
            return PushMessage(type, data["senderId"], postId, data["text"])
        }
    }
}
