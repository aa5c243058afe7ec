/*
 * Shows a grid of every supported closed-world breed as a badge for one user, with texts that sum
 * up that user's progress on the "scanAllClosed" achievement. onCreate resolves the user from the
 * launching intent inside a lifecycle coroutine. It then sizes the grid from the badge diameter
 * and padding dimensions, attaches the adapter and fills the texts. The adapter reads the
 * activity's socialUser at bind time, so the user must be resolved before any item binds. After
 * the activity has been paused once, each resume refreshes the texts and rebinds every badge.
 */
package com.quarinex.scanner.activities

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quarinex.horsescanner.R
import com.quarinex.scanner.ai.siwalu.BreedKeys
import com.quarinex.scanner.gui.BreedBadgeIcon
import social.SocialUser
import gf.ResolvableReference
import base.getLogTag
import kotlinx.coroutines.launch
import le.AdConfig
import util.Logger
import mf.calculateColumnCount
import mf.get
import breeds.Breed
import breeds.BreedRepository

class AchievementScanAllClosedActivity : BaseActivityWithAds(
    layoutId = R.layout.activity_inner_achievement_scan_all_closed
) {

    /**
     * Set inside the onCreate coroutine; as a lateinit property, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var socialUser: SocialUser
    /**
     * Starts false and is never reset, so every resume after the first pause refreshes the screen.
     */
    private var paused: Boolean = false
    private lateinit var allBreedsAdapter: AllBreedsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The work runs in a coroutine tied to the activity lifecycle, so it is cancelled if the
        // lifecycle is destroyed before it finishes.
        lifecycle.coroutineScope.launch {
            // A missing user extra is logged and then thrown, which ends the coroutine with an
            // exception, because nothing on this screen can be built without a user.
            if (!intent.hasExtra("com.quarinex.horsescanner.EXTRA_USER")) {
                val ex = IllegalStateException("Intent did not contain user.")
                Logger.error(this@AchievementScanAllClosedActivity.getLogTag(), "Intent did not contain user.")
                throw ex
            }
            // Loading is shown only after the extra check passes, and it stays on until
            // hideLoading at the end of this block.
            showLoading(true, false)

            // The extra holds a reference that resolve() turns into the user; the cast throws
            // ClassCastException if it resolves to another type.
            socialUser =
                intent.getParcelableExtra<ResolvableReference<*>>("com.quarinex.horsescanner.EXTRA_USER")!!.resolve() as SocialUser

            val padding = resources.getDimension(R.dimen.activity_padding).toInt()
            val imageSize = resources.getDimension(R.dimen.badge_icon_basic_medium_diameter).toInt()
            // Uses the same two dimensions that onCreateViewHolder uses for each badge's size and
            // margin, which keeps the column count and the badge layout in step.
            val columnCount = calculateColumnCount(context = this@AchievementScanAllClosedActivity,
                itemWidth = imageSize, itemToItemPadding = padding
            )
            val layoutManager = GridLayoutManager(this@AchievementScanAllClosedActivity, columnCount)

            val allClosedBreeds =
                BreedRepository.getInstance().supportedClosedWorldBreeds
            allBreedsAdapter = AllBreedsAdapter(
                    allBreeds = allClosedBreeds,
                    activity = this@AchievementScanAllClosedActivity
            )
            // setHasFixedSize(true) tells RecyclerView that changes to the adapter's content do
            // not change the size of the view itself.
            findViewById<RecyclerView>(R.id.breedsRecyclerView).apply {
                setHasFixedSize(true)
                this.layoutManager = layoutManager
                adapter = allBreedsAdapter
            }
            updateAchievementTexts()

            hideLoading()
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        // The first resume after creation skips this, so the lateinit adapter is not read at that
        // point.
        if(paused) {
            updateAchievementTexts()
            allBreedsAdapter.notifyDataSetChanged()
        }
    }

    private fun updateAchievementTexts() {
        // Texts are filled only if the profile has an entry under "scanAllClosed"; otherwise the
        // failure is logged and reported but not thrown, and the views keep their layout text. A
        // user with 12 closed-world breeds scanned and 40 closed-world keys gets the first text
        // formatted with "12" and "40".
        val achievement = socialUser.gamingProfile.allAchievement["scanAllClosed"]
        if(achievement != null) {
            findViewById<TextView>(R.id.discoveredBreedsText).text = String.format(/* format = */
                getString(R.string.x_x_discovered_breeds),
                socialUser.stats.scannedBreedInfosClosedWorld.size.toString(),
                BreedKeys.getClosedWorldBreedKeys().size.toString()
            )
            findViewById<TextView>(R.id.treatsText).text =
                String.format(getString(R.string.x_treats), achievement.xPText)
            findViewById<TextView>(R.id.descriptionText).text =
                getString(R.string.scan_all_closed_world_breeds_description, 20.0)
        } else {
            val ex = IllegalStateException("Did not get achievement with id 'Challenge.ID_SCAN_ALL_CLOSED'.")
            Logger.error(getLogTag(), ex.message!!)
            Logger.logException(ex)
        }
    }

    /**
     * Being an inner class, the adapter can read the activity's socialUser when it binds, so each
     * cell shows one breed badge for that user.
     */
    private inner class AllBreedsAdapter(
        private val allBreeds: ArrayList<Breed>,
        private val activity: Activity,
    )
        : RecyclerView.Adapter<AllBreedsAdapter.AllBreedsViewHolder>() {

        private inner class AllBreedsViewHolder(val breedBadgeIcon: BreedBadgeIcon)
            : RecyclerView.ViewHolder(breedBadgeIcon)

        /**
         * notifyDataSetChanged in onResume brings every visible badge back through here, so each
         * badge picks up the user's current state.
         */
        override fun onBindViewHolder(allBreedsViewHolder: AllBreedsViewHolder, position: Int) {
            val breed = allBreeds[position]
            allBreedsViewHolder.breedBadgeIcon.apply {
                setBreedForUser(breed, socialUser)
                setOnUserClickListener(activity, socialUser)
            }
        }

        /**
         * Each badge is a square with the badge diameter as its side, a margin of the padding
         * dimension on three sides, and three times that margin on the right. With a padding of 16
         * px, the margins are 16, 16, 48 and 16.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllBreedsViewHolder {
            val achievementIcon = BreedBadgeIcon(this@AchievementScanAllClosedActivity)
            val padding = resources.getDimension(R.dimen.activity_padding).toInt()
            val imageSize = resources.getDimension(R.dimen.badge_icon_basic_medium_diameter).toInt()

            val layoutParameters = ConstraintLayout.LayoutParams(imageSize, imageSize)
            layoutParameters.setMargins(padding, padding, padding*3, padding)
            achievementIcon.layoutParams = layoutParameters

            return AllBreedsViewHolder(achievementIcon)
        }

        override fun getItemCount() = allBreeds.size

    }

    /**
     * The title is the catch_them_all string with a single bold span over the whole text;
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either end from becoming bold.
     */
    override fun getStyledTitle(): SpannableString {
        val titleValue = get(R.string.catch_them_all)
        return SpannableString(titleValue).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, titleValue.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override val isAdsEnabled get() = true

    override val themeStyle: Int? get() = R.style.AppThemeColorFlavor1
    override val outerLayoutResId get() = R.layout.activity_outer_base_rd2020

    override fun createAdController(): AdConfig {
        return AdConfig(
            activity = this,
            adUnitId = "YOUR_AD_UNIT_ID_SCAN_ALL_CLOSED"
        )
    }
}
