package auth

import android.app.Activity
import feed.PostingRequirements
import social.AuthenticatedSocialUser

/** Checks before a user posts. */
object AuthCheck {
    /** True for a signed-in user (not a guest) who accepted the guidelines; else asks for sign-in or the guidelines. */
    suspend fun canPost(activity: Activity, user: AuthenticatedSocialUser?): Boolean {
        if (user == null || user.isAnonymous) {
            AuthService.instance.requestLogin(activity)
            return false
        }
        return PostingRequirements.ensureFulfilled(activity, user)
    }
}
