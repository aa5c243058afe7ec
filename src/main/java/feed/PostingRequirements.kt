package feed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import auth.AuthService
import com.quarinex.horsescanner.R
import kotlinx.coroutines.suspendCancellableCoroutine
import social.SocialUser
import kotlin.coroutines.resume

/** What a user needs before posting or commenting: a real (not guest) account and the accepted community guidelines. */
object PostingRequirements {
    private const val PREFS = "social"

    fun guidelinesAccepted(context: Context, user: SocialUser) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("guidelines_${user.id}", false)

    /** True when [user] may post; else asks for what is missing (sign-in, or the guidelines, once per user). */
    suspend fun ensureFulfilled(activity: Activity, user: SocialUser): Boolean {
        if (user.isAnonymous) {
            AuthService.instance.requestLogin(activity)
            return false
        }
        if (guidelinesAccepted(activity, user)) return true
        val accepted = suspendCancellableCoroutine<Boolean> { cont ->
            var ok = false
            val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.social_guidelines_title)
                .setMessage(R.string.social_guidelines)
                .setPositiveButton(R.string.social_guidelines_accept) { _, _ -> ok = true }
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener { if (cont.isActive) cont.resume(ok) }
                .show()
            cont.invokeOnCancellation { dialog.dismiss() }
        }
        if (accepted) activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("guidelines_${user.id}", true).apply()
        return accepted
    }
}
