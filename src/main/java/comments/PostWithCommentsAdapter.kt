package comments

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quarinex.scanner.gui.socialfeed.post.PostView
import df.Post
import feed.FeedItem
import ke.FeedVariety

/** How the post looks on its own screen: large, with its picture and actions. */
val PostDetailStyle = FeedVariety.Style(showImage = true, showActions = true)

/** The post (first card) and its comments below, without pictures. */
class PostWithCommentsAdapter private constructor(private val variety: FeedVariety) : RecyclerView.Adapter<PostWithCommentsAdapter.Holder>() {
    class Holder(val view: PostView) : RecyclerView.ViewHolder(view)

    private var items: List<FeedItem> = emptyList()
    private val commentStyle = variety.style.copy(showImage = false)

    override fun getItemViewType(position: Int) = if (position == 0) POST else COMMENT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(PostView(parent.context, if (viewType == POST) variety.style else commentStyle).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPostActionListener(variety.listener)
        })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A deleted comment goes away with the next refresh of the comments; a deleted post closes its screen.
        holder.view.onDeleted = if (position == 0) ({ variety.listener?.getActivity()?.finish() }) else null
        holder.view.bind(items[position])
    }

    override fun getItemCount() = items.size

    /** Shows [item] as the post and, with [withComments], its comments; [animate] animates only the changed cards. */
    fun refreshPost(item: FeedItem, animate: Boolean, withComments: Boolean) =
        show(listOf(item) + if (withComments) item.comments else items.drop(1), animate)

    /** Shows the comments of [item] below the post. */
    fun refreshSubcomments(item: FeedItem, animate: Boolean) = show(listOf(items.firstOrNull() ?: item) + item.comments, animate)

    private fun show(newItems: List<FeedItem>, animate: Boolean) {
        val old = items
        items = newItems
        if (!animate) return notifyDataSetChanged()
        val common = minOf(old.size, newItems.size)
        (0 until common).filter { old[it] != newItems[it] }.forEach { notifyItemChanged(it) }
        if (newItems.size > common) notifyItemRangeInserted(common, newItems.size - common)
        if (old.size > common) notifyItemRangeRemoved(common, old.size - common)
    }

    companion object {
        private const val POST = 0
        private const val COMMENT = 1

        /** The adapter showing the variety's post with its comments, and that post's card (null when it is gone). */
        suspend fun create(activity: android.app.Activity, variety: FeedVariety): Pair<PostWithCommentsAdapter, FeedItem?> {
            val adapter = PostWithCommentsAdapter(variety)
            val item = (variety.post?.resolve() as Post?)?.let { FeedItem.of(it, withComments = true) }
            item?.let { adapter.refreshPost(it, false, true) }
            return adapter to item
        }
    }
}
