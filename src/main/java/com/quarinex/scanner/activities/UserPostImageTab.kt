/*
 * A profile tab that shows a user's posts as a grid that does not scroll, with a button that opens
 * the full list. The tab object creates a UserPostView, sets its icon and shows it only for
 * non-anonymous users. It then passes the user to the view, which builds a feed source limited to
 * twelve posts and attaches it to the RecyclerView through an adapter. Tapping a post opens
 * UserPostsActivity with that post, while the button opens it with none.
 */
package com.quarinex.scanner.activities

import android.annotation.SuppressLint
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.quarinex.horsescanner.R
import com.quarinex.scanner.gui.GridSpacingDecoration
import com.quarinex.scanner.gui.socialfeed.post.PostActionListener
import database.AppDatabase
import df.Post
import social.SocialUser
import base.BaseActivity
import feed.FeedAdapter
import ke.FeedVariety
import util.getThemeColor
import ye.FeedSourceImpl
import ye.withAutoRefresh
import ye.withPageSize
import ye.withPostTransform

class UserPostImageTab(
    private val activity: BaseActivity,
    private val database: AppDatabase,
) : ProfileTab {
    override val pages = 1

    override fun createView(parent: ViewGroup): View = UserPostView(context = parent.context, activity, database)

    override fun configureTab(tab: TabLayout.Tab, context: Context) {
        tab.setIcon(R.drawable.post_symbol)
    }

    /**
     * A null user or an anonymous user hides the tab.
     */
    override suspend fun shouldShow(user: SocialUser?): Boolean = user != null && !user.isAnonymous
    /**
     * A view of any other type is skipped without error.
     */
    override suspend fun setupView(view: View, user: SocialUser) {
        (view as? UserPostView)?.setupUserPostFeed(user)
    }

    @SuppressLint("ViewConstructor")
    class UserPostView constructor(
        context: Context,
        val activity: BaseActivity,
        val database: AppDatabase,
    ) : LinearLayout(context) {
        val recyclerView = RecyclerView(context).apply {
            layoutManager = UserPostGridLayoutManager(context)
        }
        /**
         * The same style is passed as the theme wrapper and as the default style, so the button
         * takes its look from that style.
         */
        val showAllButton = Button(
            ContextThemeWrapper(context, R.style.AppTheme_Button_Profile_Dark),
            null,
            R.style.AppTheme_Button_Profile_Dark
        ).apply {
            setText(R.string.show_all)
        }

        init {
            orientation = VERTICAL
            addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = resources.getDimensionPixelSize(R.dimen.margin_medium)
                leftMargin = resources.getDimensionPixelSize(R.dimen.margin_medium)
                rightMargin = leftMargin
            })
            addView(showAllButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                leftMargin = resources.getDimensionPixelSize(R.dimen.content_padding_absolute)
                rightMargin = leftMargin
                topMargin = resources.getDimensionPixelSize(R.dimen.margin_huge)
                bottomMargin = topMargin
                gravity = Gravity.CENTER
            })
        }

        /** The user the feed is set up for: a profile update of that user keeps the feed, which refreshes itself. */
        private var feedUserId: String? = null

        suspend fun setupUserPostFeed(user: SocialUser) {
            // A repeat call for the same user id keeps the existing adapter. Without this return,
            // each call would add another GridSpacingDecoration and stack the spacing.
            if (user.id == feedUserId) return
            feedUserId = user.id
            val listener = object : PostActionListener {
                override fun onPostClicked(post: Post) {
                    UserPostsActivity.start(activity, user, post.asResolvable())
                }

                override fun getActivity(): BaseActivity = this@UserPostView.activity
            }
            val color = context.getThemeColor(R.attr.colorProfile)
            // Post cards are tinted with the theme's profile color and drawn in grid form.
            val postCardStyle = FeedVariety(FeedVariety.Style.default().copy(color = color, grid = true))
            // Shows only the first 12 posts of the user.
            val feedSource = FeedSourceImpl(database, listener, postCardStyle, user.asResolvable())
                .withPostTransform { _, s ->
                    s.copy(items = s.items.take(12))
                }
                .withPageSize(12)
                .withAutoRefresh(listenToNewPosts = false)
            // The first element of the returned pair is the adapter; the rest of the pair is not
            // used here.
            recyclerView.adapter = FeedAdapter.create(activity, feedSource).first

            recyclerView.addItemDecoration(GridSpacingDecoration())

            // Passing null opens the full post list without a preselected post.
            showAllButton.setOnClickListener { UserPostsActivity.start(activity, user, null) }
        }
    }
}
