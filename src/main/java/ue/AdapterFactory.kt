/*
 * Builds user lists whose rows open a profile screen. Each click resolves the row's reference in
 * the given lifecycle scope before opening it.
 */
package ue

import android.app.Activity
import androidx.lifecycle.LifecycleCoroutineScope
import com.quarinex.scanner.activities.UserProfileActivity
import kotlinx.coroutines.launch
import ke.UserListAdapter
import resolving.Resolvable
import social.SocialUser

object AdapterFactory {
    /** A list of users whose rows open the user's profile. */
    fun createAdapter(activity: Activity, scope: LifecycleCoroutineScope): UserListAdapter<Resolvable<SocialUser>> =
        UserListAdapter(activity, scope) { item ->
            scope.launch {
                // A user who can no longer be found resolves to null, and the click then does
                // nothing.
                val user = item.resolve() ?: return@launch
                UserProfileActivity.openUserProfileActivity(activity, user.asResolvable())
            }
        }
}
