/*
 * Builds the three profile tabs: info, badges and statistics. Each one creates its page in code
 * through page(): a ScrollView around a padded vertical LinearLayout. Later, setupView fills that
 * page for a loaded user, finding its parts by id or by searching the view tree for a type. All
 * three take one pager page and show only when a user is given.
 */
package com.quarinex.scanner.activities

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.quarinex.horsescanner.R
import com.quarinex.scanner.ai.siwalu.BreedKeys
import com.quarinex.scanner.gui.AchievementScanAllClosedTeaser
import com.quarinex.scanner.gui.BaseTeaser
import com.quarinex.scanner.gui.FurtherAchievementsTeaser
import social.SocialUser

/** A scrolling page holding [content]. */
private fun page(context: Context, padding: Int, vararg content: View) = ScrollView(context).apply {
    // A ScrollView takes a single direct child, so the content views are collected in one
    // LinearLayout.
    addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding)
        content.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    })
}

/**
 * This is a depth-first search. It returns the view itself when the view matches, otherwise the
 * first match among its children in order, and null when nothing matches. For example, on a page
 * it goes from the ScrollView to the LinearLayout to the teaser.
 */
private fun <T : View> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}

/** About the user: the description and the hunt for every breed ("catch them all"). */
class UserInfoTab(private val activity: UserProfileActivity) : ProfileTab {
    override val pages = 1

    override fun createView(parent: ViewGroup): View {
        // The id lets setupView find this TextView again when the page is bound, which can happen
        // well after it is created.
        val description = TextView(parent.context).apply { id = R.id.profileInfoDescription }
        return page(parent.context, parent.resources.getDimensionPixelSize(R.dimen.content_padding_absolute),
            description, AchievementScanAllClosedTeaser(parent.context, null))
    }

    override fun configureTab(tab: TabLayout.Tab, context: Context) {
        tab.setText(R.string.profile_info_tab)
    }

    override suspend fun shouldShow(user: SocialUser?) = user != null

    override suspend fun setupView(view: View, user: SocialUser) {
        view.findViewById<TextView>(R.id.profileInfoDescription).text =
            user.userDescription?.takeIf { it.isNotBlank() } ?: activity.getString(R.string.no_description)
        // The teaser has no id, so it is found by type. If it is absent, nothing is shown.
        view.find(AchievementScanAllClosedTeaser::class.java)?.show(activity, user)
    }
}

/** The user's achievements; [sizes]: badge diameter, margin between the teasers and page padding, in pixels. */
class UserBadgesTab(private val activity: UserProfileActivity, private val sizes: IntArray) : ProfileTab {
    override val pages = 1

    /**
     * The sizes array needs at least three entries. Index 2 pads the page, and index 1 pads below
     * the teaser.
     */
    override fun createView(parent: ViewGroup): View = page(parent.context, sizes[2],
        FurtherAchievementsTeaser(parent.context, null).apply { setPadding(0, 0, 0, sizes[1]) })

    override fun configureTab(tab: TabLayout.Tab, context: Context) {
        tab.setText(R.string.profile_badges_tab)
    }

    override suspend fun shouldShow(user: SocialUser?) = user != null

    override suspend fun setupView(view: View, user: SocialUser) {
        view.find(BaseTeaser::class.java)?.show(activity, user)
    }
}

/** The user's scan statistics. */
class UserStatsTab(private val activity: UserProfileActivity) : ProfileTab {
    override val pages = 1

    override fun createView(parent: ViewGroup): View = page(parent.context,
        parent.resources.getDimensionPixelSize(R.dimen.content_padding_absolute),
        TextView(parent.context).apply { id = R.id.profileStatsText; setLineSpacing(0f, 1.5f) })

    override fun configureTab(tab: TabLayout.Tab, context: Context) {
        tab.setText(R.string.profile_stats_tab)
    }

    override suspend fun shouldShow(user: SocialUser?) = user != null

    override suspend fun setupView(view: View, user: SocialUser) {
        val stats = user.stats
        // Each statistic becomes one line of "label: value". For discovered breeds, the value is
        // the scanned closed-world breeds over all closed-world keys, for example "7 / 40".
        view.findViewById<TextView>(R.id.profileStatsText).text = listOf(
            R.string.stats_scans to stats.scans.toString(),
            R.string.stats_reruns to stats.reruns.toString(),
            R.string.stats_human_scans to stats.humanScans.toString(),
            R.string.stats_recognitions to stats.recognitions.toString(),
            R.string.stats_discovered_breeds to "${stats.scannedBreedInfosClosedWorld.size} / ${BreedKeys.getClosedWorldBreedKeys().size}",
        ).joinToString("\n") { (label, value) -> activity.getString(label) + ": " + value }
    }
}
