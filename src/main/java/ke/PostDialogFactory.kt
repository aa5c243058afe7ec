package ke

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.quarinex.scanner.gui.socialfeed.post.PostView
import df.Post
import feed.FeedItem
import kotlinx.coroutines.launch
import util.Logger

/** What a post dialog shows. */
class PostArguments private constructor(val post: Post) {
    companion object {
        @JvmStatic
        fun of(post: Post) = PostArguments(post)
    }
}

/** Builds the content view of a post dialog. */
fun interface PostDialogFactory {
    fun create(context: Context, args: PostArguments): PostView
}

object PostDialogFactories {
    /** The post's card: shown at once, its author filled in when loaded (while the context's screen lives). */
    @JvmField
    val DEFAULT = PostDialogFactory { context, args ->
        val post = args.post
        PostView(context).apply {
            bind(FeedItem(post, null, post.text, post.time))
            (context as? LifecycleOwner)?.lifecycleScope?.launch {
                try {
                    bind(FeedItem.of(post))
                } catch (e: Exception) {
                    Logger.logException("PostDialogFactory", e)
                }
            }
        }
    }
}
