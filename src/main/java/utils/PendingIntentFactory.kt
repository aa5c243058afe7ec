package utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.TaskStackBuilder

/** Pending intents that open an activity with its parent stack; immutable where the platform asks for it. */
object PendingIntentFactory {
    @JvmStatic
    fun create(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        val immutable = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
        return TaskStackBuilder.create(context)
            .addNextIntentWithParentStack(intent)
            .getPendingIntent(requestCode, flags or immutable)!!
    }
}
