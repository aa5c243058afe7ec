package feed

import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.quarinex.scanner.gui.socialfeed.post.PostView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import util.Logger

/** The cards of a feed source; it loads them itself (see [create]). */
class FeedAdapter private constructor(private val source: FeedSource) : RecyclerView.Adapter<FeedAdapter.Holder>() {
    class Holder(val view: PostView) : RecyclerView.ViewHolder(view)

    var items: List<FeedItem> = emptyList()
        private set

    /** Called after every change of the cards. */
    var onChanged: (() -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(PostView(parent.context, source.variety.style).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPostActionListener(source.listener)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.view.onDeleted = { update(Feed(items - item), false) }
        holder.view.bind(item)
    }

    override fun getItemCount() = items.size

    /** Shows the cards of [feed] in place of the ones shown, or after them with [append]. */
    fun update(feed: Feed, append: Boolean) {
        items = if (append) items + feed.items else feed.items
        notifyDataSetChanged()
        onChanged?.invoke()
    }

    /** Loads the feed again; a failure (e.g. no connection) is logged and keeps the cards shown. */
    suspend fun reload() {
        try {
            source.loadFeed()?.let { update(it, false) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.logException("FeedAdapter", e)
        }
    }

    companion object {
        /** The adapter of [source] and the job that loads it and reloads it whenever the source asks, while [activity] lives. */
        fun create(activity: BaseActivity, source: FeedSource): Pair<FeedAdapter, Job> {
            val adapter = FeedAdapter(source)
            val job = activity.lifecycleScope.launch {
                adapter.reload()
                source.refreshes().collect { adapter.reload() }
            }
            return adapter to job
        }
    }
}
