/*
 * Lists one user's posts in a feed. The user and an optional post come as resolvable references in
 * the intent extras, which only start() fills. The feed adapter runs over a source for that user
 * that auto-refreshes on new posts. After each change of the adapter, the given post is looked for
 * and scrolled to once, and the action bar title is set to the user's name once the user resolves.
 */
package com.quarinex.scanner.activities

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.NavigationSection
import com.quarinex.scanner.gui.socialfeed.post.PostActionListener
import df.Post
import feed.FeedAdapter
import gf.ResolvableReference
import ke.FeedVariety
import kotlinx.coroutines.launch
import social.SocialUser
import ye.FeedSourceImpl
import ye.withAutoRefresh

/** All posts of one user in the feed list, newest first; opened on one of them when given. */
class UserPostsActivity : BaseActivity(R.layout.activity_inner_user_posts), PostActionListener {
    override val navigationSection: NavigationSection get() = NavigationSection.SOCIAL_FEED
    override fun showsBackButton() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user extra is required, and a missing one fails the start with an exception.
        val user = intent.getParcelableExtra<ResolvableReference<SocialUser>>(EXTRA_USER)
            ?: throw IllegalArgumentException("Intent did not contain a user.")
        // When no post is given, postId is null and no scrolling happens.
        val postId = intent.getParcelableExtra<ResolvableReference<Post>>(EXTRA_POST)?.id
        val database = MainApp.getApp().database
        val source = FeedSourceImpl(database, this, FeedVariety(FeedVariety.Style.default()), user).withAutoRefresh(listenToNewPosts = true)
        val adapter = FeedAdapter.create(this, source).first
        val list = findViewById<RecyclerView>(R.id.userPostsList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // The given post is scrolled to once, when it is first among the loaded cards.
        var scrolled = postId == null
        // This runs after every change. indexOfFirst gives -1 until the post's card is loaded, so
        // the scroll waits for a later change and then happens only once.
        adapter.onChanged = {
            val index = adapter.items.indexOfFirst { it.post.id == postId }
            if (!scrolled && index >= 0) {
                scrolled = true
                list.scrollToPosition(index)
            }
        }
        lifecycleScope.launch {
            // If the user does not resolve or has no display name, the layout's title stays.
            user.resolve()?.displayName?.let { supportActionBar?.title = getString(R.string.user_posts_of, it) }
        }
    }

    companion object {
        private const val EXTRA_USER = "com.quarinex.horsescanner.EXTRA_USER"
        private const val EXTRA_POST = "com.quarinex.horsescanner.EXTRA_POST"

        /**
         * Passing null for the post opens the list without scrolling to a post.
         */
        fun start(activity: BaseActivity, user: SocialUser, post: ResolvableReference<Post>?) {
            activity.startActivity(Intent(activity, UserPostsActivity::class.java)
                .putExtra(EXTRA_USER, user.asResolvable())
                .putExtra(EXTRA_POST, post))
        }
    }
}
