package com.quarinex.scanner.gui.socialfeed.post

import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import auth.AuthService
import base.BaseActivity
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.activities.PostWithCommentsActivity
import com.quarinex.scanner.activities.UserProfileActivity
import com.quarinex.scanner.persisting.database.LoginOnlyFeature
import df.Post
import kotlinx.coroutines.launch
import social.SocialUser
import util.Logger

/**
 * What happens when the user acts on a post card or a post dialog. The host screen is [getActivity]; every action
 * has a default that reaches the database or opens a screen.
 */
interface PostActionListener {
    fun getActivity(): BaseActivity = this as BaseActivity

    /** A tap on a post: the post with its comments. */
    fun onPostClicked(post: Post) = PostActions.openComments(getActivity(), post)
    fun showPostDialog(post: Post) = onPostClicked(post)
    fun onUserClicked(user: SocialUser) = PostActions.openProfile(getActivity(), user)
    fun reportPost(post: Post) = PostActions.report(getActivity(), post)
    /** Deletes the post after the user confirmed; [deleted] runs once it is gone. */
    fun deletePost(post: Post, deleted: () -> Unit) = PostActions.delete(getActivity(), post, deleted)
}

/** The default post actions. */
object PostActions {
    private const val TAG = "PostActions"

    fun openComments(activity: BaseActivity, post: Post) {
        activity.startActivity(Intent(activity, PostWithCommentsActivity::class.java).putExtra("EXTRA_POST_RESOLVABLE", post.asResolvable()))
    }

    /** The signed-in user's own profile, or the profile of another user. */
    fun openProfile(activity: BaseActivity, user: SocialUser) {
        activity.lifecycleScope.launch { UserProfileActivity.openUserProfileActivity(activity, user.asResolvable()) }
    }

    /** Asks a signed-in user for the reason and files the report; a guest is asked to sign in first. */
    fun report(activity: BaseActivity, post: Post) {
        val reporter = MainApp.getApp().database.currentLoggedinUser()
        if (reporter == null || reporter.isAnonymous) return AuthService.instance.requestLogin(activity)
        activity.lifecycleScope.launch {
            val text = showReportDialog(activity, activity.getString(R.string.social_report_subtitle_post))?.trim()
            if (text.isNullOrEmpty()) return@launch
            run(activity, R.string.social_report_sent) { post.report(reporter, text) }
        }
    }

    fun delete(activity: BaseActivity, post: Post, deleted: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(if (post.parentId == null) R.string.social_delete_post_question else R.string.social_delete_comment_question)
            .setPositiveButton(R.string.social_delete) { _, _ ->
                activity.lifecycleScope.launch { if (run(activity, R.string.social_deleted) { post.delete() }) deleted() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Runs a database action and tells the user how it went; true when it succeeded. */
    private suspend fun run(activity: BaseActivity, success: Int, action: suspend () -> Unit): Boolean {
        val message = try {
            action()
            Toast.makeText(activity, success, Toast.LENGTH_SHORT).show()
            return true
        } catch (e: LoginOnlyFeature) {
            AuthService.instance.requestLogin(activity)
            return false
        } catch (e: Exception) {
            Logger.logException(TAG, e)
            e.localizedMessage ?: activity.getString(R.string.social_action_failed)
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        return false
    }
}
