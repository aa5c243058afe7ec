package utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.TaskStackBuilder
import intents.DeepLinkIntents

/** Pending intents that open an activity above the app's start screen; immutable where the platform asks for it. */
object PendingIntentFactory {
    @JvmStatic
    fun create(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        val immutable = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        val stack = TaskStackBuilder.create(context)
        val start = DeepLinkIntents.startScreen(context)
        if (start.component != intent.component) stack.addNextIntent(start)
        return stack.addNextIntent(intent).getPendingIntent(requestCode, flags or immutable)!!
    }
}
