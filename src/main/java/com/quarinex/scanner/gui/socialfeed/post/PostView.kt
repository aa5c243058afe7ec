/*
 * Shows one feed item either as a full card or, when the style asks for a grid, as a picture tile;
 * the layout is chosen once, at construction. bind fills the views from a FeedItem and can be
 * called again to show another item, replacing every click handler. Taps go to the
 * PostActionListener given through setPostActionListener and do nothing while none is set. A
 * delete that completes runs onDeleted.
 */
package com.quarinex.scanner.gui.socialfeed.post

import android.content.Context
import android.net.Uri
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import df.BreedLookup
import df.Post
import feed.FeedItem
import ke.FeedVariety

/** The card of a post (layout post_card): author, time, picture, text, breeds, comments and the post's actions; in a grid only its picture (post_tile). */
class PostView(context: Context, private val style: FeedVariety.Style = FeedVariety.Style.default()) : LinearLayout(context) {
    private var listener: PostActionListener? = null
    /** Runs after the post shown was deleted through this card. */
    var onDeleted: (() -> Unit)? = null
    var item: FeedItem? = null
        private set

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(if (style.grid) R.layout.post_tile else R.layout.post_card, this, true)
        // Safe call: a layout without an author view skips the colour.
        findViewById<TextView>(R.id.postAuthor)?.setTextColor(style.color)
    }

    fun setPostActionListener(listener: PostActionListener?) {
        this.listener = listener
    }

    fun bind(item: FeedItem) {
        this.item = item
        val post = item.post as? Post
        findViewById<ImageView>(R.id.postImage).apply {
            // Hidden when the style hides pictures or the post has none.
            val uri = post?.imageUri?.takeIf { style.showImage }
            visibility = if (uri == null) GONE else VISIBLE
            if (uri != null) Glide.with(this).load(Uri.parse(uri)).into(this)
        }
        setOnClickListener(if (post != null && post.parentId == null) OnClickListener { listener?.onPostClicked(post) } else null)
        // Setting any click listener, even null, makes a view clickable, so clickability is set
        // afterwards. Only top-level posts, those without a parent, react to taps.
        isClickable = post != null && post.parentId == null
        // A tile shows only the picture; everything below applies to cards.
        if (style.grid) return
        findViewById<TextView>(R.id.postAuthor).apply {
            text = item.author?.displayName ?: context.getString(R.string.social_unknown_user)
            setOnClickListener { item.author?.let { listener?.onUserClicked(it) } }
        }
        // Localized date and time joined by a space; empty when the item has no time.
        findViewById<TextView>(R.id.postTime).text = item.time?.let { DateFormat.getDateFormat(context).format(it) + " " + DateFormat.getTimeFormat(context).format(it) } ?: ""
        findViewById<TextView>(R.id.postText).apply { text = item.text; visibility = if (item.text.isNullOrBlank()) GONE else VISIBLE }
        findViewById<TextView>(R.id.postBreeds).apply {
            // A key that BreedLookup can't resolve (any exception) is shown as the raw key.
            val names = post?.breeds.orEmpty().map { key -> runCatching { BreedLookup.find(key).name }.getOrDefault(key) }
            text = names.joinToString(", ")
            visibility = if (names.isEmpty()) GONE else VISIBLE
        }
        val actions = post != null && style.showActions
        findViewById<TextView>(R.id.postComments).apply {
            visibility = if (post != null && post.parentId == null) VISIBLE else GONE
            // The count both picks the plural form and fills it in; no post counts as 0.
            text = resources.getQuantityString(R.plurals.social_comment_count, post?.commentCount ?: 0, post?.commentCount ?: 0)
            setOnClickListener { post?.let { listener?.onPostClicked(it) } }
        }
        findViewById<View>(R.id.postReport).apply {
            visibility = if (actions) VISIBLE else GONE
            setOnClickListener { post?.let { listener?.reportPost(it) } }
        }
        findViewById<View>(R.id.postDelete).apply {
            // Delete appears only on the signed-in user's own posts.
            val own = post != null && MainApp.getApp().database.currentLoggedinUser()?.id == post.authorId
            visibility = if (actions && own) VISIBLE else GONE
            setOnClickListener { post?.let { listener?.deletePost(it) { onDeleted?.invoke() } } }
        }
    }
}
