/*
 * Shows a report for either a post or a user in a pull-to-refresh feed. onCreate picks a source
 * from the intent extras, resolves it into a PostBase within a network timeout, then builds a
 * ReportHandler and FeedAdapter and attaches them to the RecyclerView. Pull-to-refresh goes
 * through the handler and adapter fields, so a refresh before loading succeeds only toggles the
 * spinner. The spinner is switched on by a posted call at startup and cleared either on load
 * failure or after setup.
 */
package com.quarinex.scanner.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import base.BaseActivity
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.GridSpacingDecoration
import com.quarinex.scanner.gui.socialfeed.post.PostActionListener
import pe.NetworkConstants
import feed.FeedAdapter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import resolving.Resolvable
import resolving.then
import social.PostBase
import social.SocialUser
import utils.refreshes

class ReportDetailActivity : BaseActivity(R.layout.activity_inner_report_details), PostActionListener {

    companion object {
        val postIdExtra = "EXTRA_POST_ID"
        val userIdExtra = "EXTRA_USER_ID"
        private const val postResolvableExtra = "EXTRA_POST_RESOLVABLE"
        private const val userResolvableExtra = "EXTRA_USER_RESOLVABLE"

        /**
         * Only the post id goes into the intent, so onCreate loads the post again through
         * dataSource.postByID.
         */
        fun <P : PostBase> createPostIntent(activity: Activity, post: P): Intent {
            return Intent(activity, ReportDetailActivity::class.java).apply {
                putExtra(postIdExtra, post.id)
            }
        }

        fun createUserIntent(activity: Activity, user: SocialUser): Intent {
            return Intent(activity, ReportDetailActivity::class.java).apply {
                putExtra(userIdExtra, user.id)
            }
        }

        fun <P : PostBase> startForPost(activity: FragmentActivity, post: P) {
            activity.startActivity(createPostIntent(activity, post))
        }

        fun startForUser(activity: FragmentActivity, user: SocialUser) {
            activity.startActivity(createUserIntent(activity, user))
        }
    }

    private val dataSource = MainApp.getApp().database
    private var handler: ReportHandler? = null
    private var adapter: FeedAdapter? = null

    override val isFullscreen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initRefreshContainer()
        val post = intent.run {
            // Extras are checked in this order, so an intent carrying several of them uses the
            // first match: resolvable post, post id, user id, then resolvable user.
            when {
                hasExtra(postResolvableExtra) -> getParcelableExtra<Parcelable>(postResolvableExtra)!! as Resolvable<PostBase>
                hasExtra(postIdExtra) -> {
                    dataSource.postByID(getStringExtra(postIdExtra)!!)
                }
                hasExtra(userIdExtra) -> {
                    // The user lookup is wrapped in ReportedUserPost so the rest of the screen
                    // only deals with a PostBase. A null user gives a null post, which ends in the
                    // error toast.
                    getStringExtra(userIdExtra)?.let { dataSource.getUserByID(it) }
                        ?.then { user -> user?.let { ReportedUserPost(it) } }
                }
                hasExtra(userResolvableExtra) -> (getParcelableExtra<Parcelable>(userResolvableExtra)!! as Resolvable<SocialUser>)
                    .then { user -> user?.let { ReportedUserPost(it) } }
                else -> null
            }
        }

        // Dynamically load post
        lifecycleScope.launch {
            // Yields null when the timeout expires, when no extra matched and post is null, or
            // when resolution returns null. All three cases take the toast path below.
            val loadedPost = withTimeoutOrNull(NetworkConstants.MAX_DOWNLOAD_TIME_IN_MS.toLong()) { post?.resolve() }
            if (loadedPost == null) {
                Toast.makeText(
                    this@ReportDetailActivity,
                    R.string.an_unexpected_error_occurred,
                    Toast.LENGTH_LONG
                ).show()
                // Posted after the spinner's own post, so that it is cleared.
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post { setRefreshingState(false) }
                // handler and adapter stay null here, so later pull-to-refresh events load
                // nothing.
                return@launch
            }

            // The finally block clears the spinner even if creating the handler or adapter throws.
            setRefreshingState(true)
            try {
                val reportHandler = ReportHandler(dataSource, this@ReportDetailActivity, loadedPost)
                handler = reportHandler
                // Only the first element of the result of FeedAdapter.create is kept.
                val feedAdapter = FeedAdapter.create(this@ReportDetailActivity, reportHandler).first
                adapter = feedAdapter

                findViewById<RecyclerView>(R.id.recyclerView).apply {
                    setHasFixedSize(true)
                    layoutManager = LinearLayoutManager(this@ReportDetailActivity)
                    // Inside apply this sets the RecyclerView's own adapter property. The
                    // activity's adapter field was already assigned above.
                    adapter = feedAdapter
                    addItemDecoration(GridSpacingDecoration())
                }
            } finally {
                setRefreshingState(false)
            }
        }
    }

    /**
     * Runs before the intent is parsed, so refresh events are collected for the whole lifetime of
     * lifecycleScope.
     */
    private fun initRefreshContainer() {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Reload the feed on every pull-to-refresh
        swipeRefreshLayout.refreshes().onEach {
            setRefreshingState(true)
            try {
                // Stays null until onCreate's coroutine has built the handler, so early or
                // failed-load refreshes skip the update.
                val feed = handler?.loadFeed()
                if (feed != null) {
                    adapter?.update(feed, false)
                }
            } finally {
                setRefreshingState(false)
            }
        }.launchIn(lifecycleScope)
        // Posted rather than set directly, so it runs after the current message. The failure path
        // in onCreate posts its clear after this for the same reason.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
        }
    }

    private fun setRefreshingState(refreshing: Boolean) {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.isRefreshing = refreshing
    }

    /**
     * Outer layout and theme returned to BaseActivity alongside the inner layout passed to its
     * constructor.
     */
    override val outerLayoutResId: Int get() {
        return R.layout.activity_outer_base_rd2020
    }

    override fun getActivity(): BaseActivity {
        return this
    }

    override val themeStyle: Int? get() {
        return R.style.AppThemeColorFlavor1
    }
}
