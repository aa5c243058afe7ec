/*
 * Shows a user's follow lists as swipeable tabs. Launcher builds an intent that carries a user
 * reference and a start kind. onCreate calls setupTabs, which reads both extras and builds a
 * FollowListPagerAdapter over the app database. It then links the adapter to the tab bar with
 * TabLayoutMediator and opens the page whose kind matches. Without a user reference, only an error
 * is logged and no adapter is set.
 */
package com.quarinex.scanner.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.fragments.FollowListFragment
import com.quarinex.scanner.gui.NavigationSection
import social.SocialUser
import gf.ResolvableReference
import base.BaseActivity
import base.logTag
import le.AdConfig
import util.Logger

/**
 * Shows the follow lists of a user in tabs.
 */

class UserFollowListActivity : BaseActivityWithAds(R.layout.activity_inner_user_follow_list) {
    override val themeStyle: Int?
        get() = NavigationSection.PROFILE.theme

    override val isAdsEnabled: Boolean
        get() = true

    override fun createAdController(): AdConfig {
        return AdConfig(this, "ca-app-pub-0000000000000000/0000000000")
    }

    override val navigationSection: NavigationSection
        get() = NavigationSection.SOCIAL_FEED

    override val outerLayoutResId: Int
        get() = R.layout.activity_outer_base_rd2020

    /**
     * A getter, so the database is fetched from MainApp on each access instead of being cached.
     */
    private val followRepository get() = MainApp.getApp().database

    private fun setupTabs() {
        // These literal keys must match the ones written in createIntent character for character,
        // including their spelling.
        val userToShow =
            intent.getParcelableExtra<ResolvableReference<SocialUser>>("com.quarinex.horsescanner.EXTRA_USER_RESOLVABLE")
        val startKind =
            intent.getSerializableExtra("com.quarinex.horsescanner.EXTRA_FOLOW_VIEW_START_KIND")
        // Returning here leaves the pager without an adapter and the tabs empty.
        if (userToShow == null) {
            Logger.error(
                logTag(),
                "Expected the intent to have a user resolvable"
            )
            return
        }
        val followListAdapter =
            FollowListPagerAdapter.create(
                userToShow,
                this,
                followRepository
            )
        findViewById<ViewPager2>(R.id.viewPager).apply {
            adapter = followListAdapter
        }
        // attach runs after the adapter is set. The mediator then asks getTabTitleRes for each
        // position to label its tab.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tabLayout), findViewById<ViewPager2>(R.id.viewPager)
        ) { tab: TabLayout.Tab, position: Int ->
            tab.text = getString(followListAdapter.getTabTitleRes(position))
        }.attach()
        // indexOfFirst yields -1 when no page kind equals startKind, for example when the extra is
        // absent and startKind is null. ViewPager2 clamps -1 to the first page. The false argument
        // skips the scroll animation.
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(
            followListAdapter.pages
                .indexOfFirst { it.first == startKind },
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupTabs()
    }

    companion object Launcher {
        /**
         * Writes both extras under the keys setupTabs reads. The user reference is read back as a
         * Parcelable and the kind as a Serializable.
         */
        fun createIntent(
            user: ResolvableReference<SocialUser>,
            context: Context,
            kind: FollowListFragment.FollowViewKind
        ): Intent {
            val intent = Intent(context, UserFollowListActivity::class.java)
            intent.putExtra("com.quarinex.horsescanner.EXTRA_USER_RESOLVABLE", user)
            intent.putExtra("com.quarinex.horsescanner.EXTRA_FOLOW_VIEW_START_KIND", kind)
            return intent
        }

        fun start(
            user: ResolvableReference<SocialUser>,
            baseActivity: BaseActivity,
            kind: FollowListFragment.FollowViewKind
        ) {
            // start only builds the intent through createIntent and launches it from the given
            // activity.
            val intent = createIntent(user, baseActivity, kind)
            baseActivity.startActivity(intent)
        }
    }
}
