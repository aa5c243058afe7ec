package intents

import android.content.Context
import android.content.Intent
import android.net.Uri
import database.AppDatabase
import push.PushMessage

/**
 * The screen a push message names: the post for comments and posts, the sender's profile for follows. Its data
 * names the message's notification, as pending intents whose intents differ only in extras are one and the same.
 */
object PushIntentBuilder {
    @JvmStatic
    fun buildIntent(message: PushMessage, context: Context, db: AppDatabase): Intent {
        val sender = message.senderId()
        return when {
            message.postId != null -> DeepLinkIntents.intentFor(context, Uri.parse("app:/posts/" + Uri.encode(message.postId)))
            message.type == PushMessage.Type.FOLLOW && sender != null ->
                Intent().setClassName(context, "com.quarinex.scanner.activities.ForeignUserProfileActivity")
                    .putExtra("com.quarinex.horsescanner.EXTRA_USER", db.getUserByID(sender))
            else -> DeepLinkIntents.startScreen(context)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse("app:/notifications/" + message.notificationId(db)))
    }
}
