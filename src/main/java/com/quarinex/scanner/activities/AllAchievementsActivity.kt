/*
 * Lists all of a user's achievements except "scanAllClosed" as a grid of badges. start() puts the
 * user into the intent as a resolvable reference, and onCreate reads it back in a lifecycle
 * coroutine. onCreate then builds the sorted list, sizes the grid from the badge and padding
 * dimensions and attaches the adapter. The adapter looks up each badge by achievement id for the
 * activity's socialUser. After the first pause, each resume rebinds all badges, while the list
 * itself is built only once.
 */
package com.quarinex.scanner.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quarinex.horsescanner.R
import com.quarinex.scanner.gui.AchievementBadgeIcon
import social.SocialUser
import gf.ResolvableReference
import kotlinx.coroutines.launch
import le.AdConfig
import util.Logger
import mf.calculateColumnCount
import mf.get
import base.logTag

class AllAchievementsActivity : BaseActivityWithAds(layoutId = R.layout.activity_inner_all_achievements) {

    private lateinit var allAchievementsAdapter: AllAchievementsAdapter
    private lateinit var socialUser: SocialUser
    /**
     * Starts false and is never reset, so every resume after the first pause rebinds the grid.
     */
    private var paused: Boolean = false

    /**
     * The whole achievements string gets one bold span, the same way the title is built in
     * AchievementScanAllClosedActivity.
     */
    override fun getStyledTitle(): SpannableString {
        val titleValue = get(R.string.achievements)
        return SpannableString(titleValue).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, titleValue.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The work runs in a coroutine tied to the activity lifecycle, so it is cancelled if the
        // lifecycle is destroyed before it finishes.
        lifecycle.coroutineScope.launch {
            // A missing user extra is logged and then thrown, which ends the coroutine before the
            // loading state or the grid is set up.
            if (!intent.hasExtra("com.quarinex.horsescanner.EXTRA_USER")) {
                val ex = IllegalStateException("Intent did not contain user.")
                Logger.error(logTag(), "Intent did not contain user.")
                throw ex
            }
            showLoading(true, false)

            // resolve() turns the reference written by start() back into a user; the cast throws
            // ClassCastException if it resolves to another type.
            socialUser =
                intent.getParcelableExtra<ResolvableReference<*>>("com.quarinex.horsescanner.EXTRA_USER")!!.resolve() as SocialUser

            val padding = resources.getDimension(R.dimen.activity_padding).toInt()
            val imageSize = resources.getDimension(R.dimen.badge_icon_basic_medium_diameter).toInt()
            // Uses the same badge diameter and padding that onCreateViewHolder applies to each
            // badge.
            val columnCount = calculateColumnCount(
                context = this@AllAchievementsActivity,
                itemWidth = imageSize,
                itemToItemPadding = padding
            )
            val layoutManager = GridLayoutManager(this@AllAchievementsActivity, columnCount)
            // The list is filtered and sorted into a new list once; onResume rebinds but does not
            // rebuild it, so achievements added to the profile later do not appear until the
            // activity is created again.
            val allAchievements = filterAchievements(socialUser)

            allAchievementsAdapter = AllAchievementsAdapter(
                    allAchievements = allAchievements,
                    activity = this@AllAchievementsActivity
            )
            findViewById<RecyclerView>(R.id.achievementsRecyclerView).apply {
                setHasFixedSize(true)
                adapter = allAchievementsAdapter
                this.layoutManager = layoutManager
            }

            hideLoading()
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        // On the first resume paused is still false, so the lateinit adapter is not read. Later
        // resumes rebind every item, and this screen has no texts to refresh.
        if(paused) allAchievementsAdapter.notifyDataSetChanged()
    }

    /**
     * Being an inner class, the adapter can read the activity's socialUser when it binds each
     * badge.
     */
    private inner class AllAchievementsAdapter(
        private val allAchievements: ArrayList<data.Achievement>,
        private val activity: Activity
    )
        : RecyclerView.Adapter<AllAchievementsAdapter.AllAchievementsViewHolder>() {

        inner class AllAchievementsViewHolder(val achievementBadgeIcon: AchievementBadgeIcon)
            : RecyclerView.ViewHolder(achievementBadgeIcon)

        /**
         * Binding passes only the achievement id, and the badge looks the achievement up for
         * socialUser, so the current state is used on each rebind.
         */
        override fun onBindViewHolder(allAchievementsViewHolder: AllAchievementsViewHolder, position: Int) {
            val achievement = allAchievements[position]
            allAchievementsViewHolder.achievementBadgeIcon.apply {
                setAchievementById(achievement.id, socialUser)
                setOnUserClickListener(activity, socialUser)
            }
        }

        /**
         * Each badge is a square with the badge diameter as its side and the padding as its
         * margin, tripled on the right. With a padding of 16 px, the margins are 16, 16, 48 and
         * 16.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllAchievementsViewHolder {
            val achievementIcon = AchievementBadgeIcon(this@AllAchievementsActivity)
            val padding = resources.getDimension(R.dimen.activity_padding).toInt()
            val imageSize = resources.getDimension(R.dimen.badge_icon_basic_medium_diameter).toInt()

            val layoutParameters = ConstraintLayout.LayoutParams(imageSize, imageSize)
            layoutParameters.setMargins(padding, padding, padding*3, padding)
            achievementIcon.layoutParams = layoutParameters

            return AllAchievementsViewHolder(achievementIcon)
        }

        override fun getItemCount() = allAchievements.size

    }

    /**
     * Lists every achievement except "scanAllClosed", which AchievementScanAllClosedActivity shows
     * instead. sort() uses the natural ordering of data.Achievement.
     */
    private fun filterAchievements(socialUser: SocialUser)
    = arrayListOf<data.Achievement>().apply {
        for (achievement in socialUser.gamingProfile.allAchievement.values)
            if (achievement.id != "scanAllClosed") add(achievement)
        sort()
    }

    companion object {
        /**
         * The extra key here must match the one onCreate checks; the user is sent as
         * socialUser.asResolvable(), and onCreate turns it back into a user with resolve().
         */
        fun start(activity: Activity, socialUser: SocialUser) {
            Logger.info(logTag(), "User wants to see all achievements.")
            val intent = Intent(activity, AllAchievementsActivity::class.java).apply {
                putExtra("com.quarinex.horsescanner.EXTRA_USER", socialUser.asResolvable())
            }
            activity.startActivity(intent)
        }
    }

    override val isAdsEnabled: Boolean get() {
        return true
    }

    override val themeStyle: Int? get() {
        return R.style.AppThemeColorFlavor1
    }

    override val outerLayoutResId: Int get() {
        return R.layout.activity_outer_base_rd2020
    }

    override fun createAdController(): AdConfig {
        return AdConfig(
            activity = this,
            adUnitId = "YOUR_AD_UNIT_ID_ALL_ACHIEVEMENTS"
        )
    }

}
