package je

import android.app.Dialog
import base.BaseActivity
import com.quarinex.scanner.gui.socialfeed.post.PostActionListener
import df.Post
import social.SocialUser

/** Listeners for the cards shown in a dialog. */
object PostActionListeners {
    /**
     * Does what the activity does for a post (its own actions when it is a listener itself), closing [dialog]
     * first when the user leaves it for another screen and once the post was deleted.
     */
    @JvmStatic
    fun create(activity: BaseActivity, dialog: Dialog): PostActionListener {
        val host = activity as? PostActionListener
        return object : PostActionListener {
            override fun getActivity() = activity

            override fun onPostClicked(post: Post) {
                dialog.dismiss()
                if (host != null) host.onPostClicked(post) else super.onPostClicked(post)
            }

            override fun onUserClicked(user: SocialUser) {
                dialog.dismiss()
                if (host != null) host.onUserClicked(user) else super.onUserClicked(user)
            }

            override fun reportPost(post: Post) = host?.reportPost(post) ?: super.reportPost(post)

            override fun deletePost(post: Post, deleted: () -> Unit) {
                val done = { dialog.dismiss(); deleted() }
                if (host != null) host.deletePost(post, done) else super.deletePost(post, done)
            }
        }
    }
}
