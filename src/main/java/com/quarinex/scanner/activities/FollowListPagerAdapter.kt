/*
 * Gives the pager of a user's follow lists its pages, each a FollowListFragment for one list kind
 * plus the string resource of its tab title. The page list is fixed when create builds the
 * adapter, and both createFragment and getTabTitleRes index into it by position.
 */
package com.quarinex.scanner.activities

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.quarinex.horsescanner.R
import com.quarinex.scanner.fragments.FollowListFragment
import com.quarinex.scanner.fragments.FollowListFragment.FollowViewKind
import database.AppDatabase
import gf.ResolvableReference
import social.SocialUser

/** The follow lists of a user as pager pages: each page's kind and tab title. */
class FollowListPagerAdapter private constructor(
    activity: FragmentActivity,
    private val user: ResolvableReference<SocialUser>,
    val pages: List<Pair<FollowViewKind, Int>>,
) : FragmentStateAdapter(activity) {
    override fun getItemCount() = pages.size
    override fun createFragment(position: Int) = FollowListFragment.newInstance(user, pages[position].first)
    fun getTabTitleRes(position: Int) = pages[position].second

    companion object {
        /** Followers and followed users; the signed-in user's own lists add the blocked users. */
        fun create(user: ResolvableReference<SocialUser>, activity: FragmentActivity, db: AppDatabase): FollowListPagerAdapter {
            // This is true only when a user is signed in and the reference resolves to that user.
            // With no signed-in user, the null compares unequal to true.
            val own = db.currentLoggedinUser()?.let { user.resolvesTo(it) } == true
            // takeIf returns null for anyone else's lists, and listOfNotNull drops it, so that
            // case has two pages and the user's own lists have three.
            return FollowListPagerAdapter(activity, user, listOfNotNull(
                FollowViewKind.FOLLOWER to R.string.followers,
                FollowViewKind.FOLLOWING to R.string.following,
                (FollowViewKind.BLOCKED to R.string.blocked_users).takeIf { own },
            ))
        }
    }
}
