/*
 * Shows a social user's profile: header, description, follower and following counts, a block
 * banner and a tabbed pager. Setting `user` drives everything: it starts flows for user updates
 * and follow statistics, restarts the block-status watch and redraws the views through `updateUI`.
 * Each background coroutine is held in a `Job` property that cancels its previous job when
 * reassigned, so switching users stops the old user's streams. `onCreate` wires the pager, tabs
 * and follow-list clicks. `onResume` calls the subclass's `refreshProfile`, and the companion
 * object chooses which subclass to open.
 */
package com.quarinex.scanner.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.ai.siwalu.BreedKeys
import com.quarinex.scanner.fragments.FollowListFragment
import com.quarinex.scanner.gui.UserBadgeIcon
import com.quarinex.scanner.gui.socialfeed.post.showReportDialog
import com.quarinex.scanner.persisting.database.IsOfflineError
import com.quarinex.scanner.persisting.database.LoginOnlyFeature
import social.AuthenticatedSocialUser
import entities.FollowStatistic
import social.SocialUser
import database.AppDatabase
import gf.ResolvableReference
import base.LogTagProvider
import le.AdConfig
import auth.AuthService
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.ColorUtils
import util.Logger
import util.NumberFormatting
import utils.StringResources
import com.faltenreich.skeletonlayout.Skeleton
import com.faltenreich.skeletonlayout.SkeletonConfig
import com.faltenreich.skeletonlayout.createSkeleton
import com.faltenreich.skeletonlayout.mask.SkeletonShimmerDirection

/**
 * Subclasses decide how the profile is refreshed and may extend `updateUI`, `resetViews`,
 * `onCurrentUserChanged` and `onUserLoaded`.
 */
abstract class UserProfileActivity() : BaseActivityWithAds(R.layout.activity_inner_user_profile) {
    companion object {
        /**
         * Creates an Intent to open the [UserProfileActivity], that is automatically the correct subclass activity.
         *
         * @param context The context of the current activity.
         * @param user The user to show the profile of.
         */
        suspend fun createIntent(
            context: Context,
            user: ResolvableReference<out SocialUser>
        ): Intent {
            // Looked up on each call, so the chosen subclass follows whoever is logged in at the
            // moment of opening.
            val currentUser = MainApp.getApp().database.currentLoggedinUser()
            // `resolvesTo` can yield null, so `== true` treats null like false and routes to the
            // foreign-user profile.
            return (if (currentUser != null && user.resolvesTo(currentUser) == true) {
                Intent(context, CurrentlyLoggedInUserProfileActivity::class.java)
            } else {
                Intent(context, ForeignUserProfileActivity::class.java)
            }).apply {
                // The receiving activity reads the reference back from this extra key, so the key
                // must match on both sides.
                putExtra("com.quarinex.horsescanner.EXTRA_USER", user)
            }
        }

        /**
         * Starts the [UserProfileActivity] for the given [user].
         * @param activity The activity that is starting the new activity.
         * @param user The user to show the profile of.
         */
        suspend fun openUserProfileActivity(
            activity: Activity,
            user: ResolvableReference<out SocialUser>,
        ) {
            Logger.info(LogTagProvider.tagFor(this), "Opening the user profile activity.")
            // `createIntent` suspends on the database lookup, so this must be called from a
            // coroutine.
            activity.startActivity(createIntent(activity, user))
        }
    }

    override val outerLayoutResId: Int =
        R.layout.activity_outer_base_rd2020

    val database: AppDatabase
        get() = MainApp.getApp().database

    /**
     * Follow statistics of the displayed user, if they have been loaded.
     */
    protected var followStatistics: FollowStatistic? = null

    /**
     * The currently logged-in user if there is any authenticated user.
     */
    var currentLoggedinUser: AuthenticatedSocialUser? by Delegates.observable(null) { _, _, newValue ->
        onCurrentUserChanged(newValue)
    }

    /**
     * Runs on every assignment, including reassigning the same user, so the block-status watch
     * restarts each time.
     */
    protected open fun onCurrentUserChanged(user: AuthenticatedSocialUser?) {
        updateBlockStatusRoutine()
    }

    /**
     * Streams are restarted only when the id changes. Updates for the same user just redraw the UI
     * at the end.
     */
    protected var user: SocialUser? by Delegates.observable(null) { _, oldValue, newValue: SocialUser? ->
        if (oldValue?.id != newValue?.id) {
            // Emitted updates are written back to `user`. The id is unchanged, so that re-entry
            // only reaches `updateUI` and does not restart any flow. `distinctUntilChanged` keeps
            // equal values from causing redraws.
            userChangeRoutine = newValue?.updateFlow()
                ?.distinctUntilChanged()
                ?.onEach {
                    user = it
                }
                ?.flowOn(Dispatchers.Main)
                ?.launchIn(lifecycleScope)
            // The follower and following rows shimmer until the first statistics arrive or an
            // error resets them.
            skeletonLoaders.forEach { it.showSkeleton() }
            updateBlockStatusRoutine()
            // Setting the user to null assigns null here, which cancels the previous statistics
            // job through the job property's observer.
            followUpdateRoutine = newValue?.followStatisticFlow()
                ?.distinctUntilChanged()
                ?.onEach {
                    followStatistics = it
                    updateFollowStatistics(followStatistics)
                    skeletonLoaders.forEach { skeletonLoader ->  skeletonLoader.showOriginal() }
                }
                ?.catch { e ->
                    val resetFollowStatistics = {
                        followStatistics = null
                        updateFollowStatistics(null)
                        hideSkeletonLoaders()
                    }

                    // Offline errors and other errors both clear the counts to 0 and stop the
                    // shimmer. Only unexpected errors are logged.
                    if (e is IsOfflineError) {
                        resetFollowStatistics()
                        val context = MainApp.getAppContext()
                        Toast.makeText(
                            context,
                            R.string.we_got_some_troubles_with_your_internet_connection,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        resetFollowStatistics()
                        val context = MainApp.getAppContext()
                        Toast.makeText(
                            context,
                            R.string.an_unexpected_error_occurred,
                            Toast.LENGTH_SHORT
                        ).show()
                        Logger.logException(LogTagProvider.tagFor(this@UserProfileActivity), e)
                    }
                }
                ?.flowOn(Dispatchers.Main)
                ?.launchIn(lifecycleScope)
        }
        // Runs for every assignment, whether or not the id changed.
        updateUI(newValue)
    }

    /**
     * Each of these job holders cancels the job it replaces, so at most one job of each kind per
     * property stays active. Assigning null just cancels.
     */
    protected var userChangeRoutine: Job? by Delegates.observable(null) { _, oldValue, _ ->
        oldValue?.cancel()
    }

    protected var followUpdateRoutine: Job? by Delegates.observable(null) { _, oldValue, _ ->
        oldValue?.cancel()
    }

    protected var blockUpdateRoutine: Job? by Delegates.observable(null) { _, oldValue, _ ->
        oldValue?.cancel()
    }

    protected var userTabUpdateRoutine: Job? by Delegates.observable(null) { _, oldValue, _ ->
        oldValue?.cancel()
    }

    /**
     * The order here is the tab order handed to the view model. Building it is deferred until the
     * view model is first used.
     */
    private val tabs: List<ProfileTab> by lazy {
        listOf(
            UserInfoTab(this),
            UserPostImageTab(this, database),
            UserBadgesTab(this, dimensionPixelSizes()),
            UserStatsTab(this)
        )
    }

    /**
     * Also serves as the pager adapter. It is first touched in `onCreate`, which creates the tabs
     * there.
     */
    private val viewModel by lazy {
        ProfileViewModel(tabs, lifecycleScope)
    }

    /**
     * Lazy because `findViewById` needs the layout inflated. First used when a user is set.
     */
    private val skeletonLoaders: List<Skeleton> by lazy {
        listOf(
            findViewById<LinearLayout>(R.id.followersLayout),
            findViewById<LinearLayout>(R.id.followingLayout)
        ).map { view ->
            view.createSkeleton(SkeletonConfig(
                ContextCompat.getColor(MainApp.getAppContext(), R.color.skeletonMaskColorFlavor1),
                view.resources.getDimension(R.dimen.skeleton_corner_radius),
                true,
                ContextCompat.getColor(MainApp.getAppContext(), R.color.skeletonShimmerColorFlavor1),
                2000L, SkeletonShimmerDirection.LEFT_TO_RIGHT, 0
            ))
        }
    }

    /**
     * The bolded span covers the whole title. It falls back to the generic profile string while no
     * user is loaded.
     */
    override fun getStyledTitle(): SpannableString {
        val title = user?.displayName ?: getString(R.string.profile)
        val titleSpannable = SpannableString(title)
        titleSpannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            title.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return titleSpannable
    }

    protected abstract fun refreshProfile()

    protected fun showReportUserDialog() {
        val subtitle = StringResources.resolve(R.string.report_dialog_subtitle_user, this)
        val tag = LogTagProvider.tagFor(this)
        // Returns without action when no profile is loaded yet.
        val user = user ?: return
        val currentUser = database.currentLoggedinUser()
        // Reporting requires a non-anonymous login
        if (currentUser == null || currentUser.isAnonymous) {
            AuthService.instance.requestLogin(this)
            return
        }
        lifecycleScope.launch {
            // A null dialog result ends the report silently. Text is trimmed before the empty
            // check, so whitespace-only input counts as empty.
            val reportText = showReportDialog(this@UserProfileActivity, subtitle)?.trim() ?: return@launch
            if (reportText.isEmpty()) {
                Logger.info(tag, "Skip report because report text is empty for " + user.id)
                return@launch
            }
            Logger.info(tag, "User tries to report " + user.id + " with " + reportText)
            try {
                // Login is checked again after the dialog, since the session may have changed
                // while it was open. A missing reporter raises `LoginOnlyFeature` so that it
                // reaches the same login request as below.
                val reporter = database.currentLoggedinUser()
                if (reporter != null) {
                    user.reportThisUser(reporter, reportText)
                } else throw LoginOnlyFeature()
            } catch (e: LoginOnlyFeature) {
                AuthService.instance.requestLogin(this@UserProfileActivity)
                return@launch
            } catch (e: Exception) {
                Logger.error(tag, "Error while reporting " + user.id + ": " + e)
                Toast.makeText(
                    this@UserProfileActivity,
                    R.string.an_unexpected_error_occurred,
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }
            Logger.info(tag, "User reported " + user.id + " with " + reportText)
            Toast.makeText(
                this@UserProfileActivity,
                R.string.thanks_for_reporting_the_issue,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Null statistics show as 0 for both counts. Formatting of larger numbers is left to
     * `NumberFormatting.formatCount`.
     */
    protected fun updateFollowStatistics(followStatistics: FollowStatistic?) {
        findViewById<TextView>(R.id.followersCountText)
            .text = NumberFormatting.formatCount(followStatistics?.followerCount ?: 0)
        findViewById<TextView>(R.id.followingCountText)
            .text = NumberFormatting.formatCount(followStatistics?.followingCount ?: 0)
    }

    /**
     * `resetViews` and the hiding below always run first. With a null user the screen therefore
     * stays blank apart from state views a subclass shows afterwards.
     */
    @Synchronized
    protected open fun updateUI(user: SocialUser?) {
        resetViews()

        // Make sure the all the ui is not visible yet until the given user is set
        arrayOf(
            findViewById<LinearLayout>(R.id.profileHeader),
            findViewById<Button>(R.id.actionButton),
            findViewById<LinearLayout>(R.id.actionsLayout),
            findViewById<LinearLayout>(R.id.secondaryActionsLayout),
            findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout),
            findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager)
        ).forEach {
            it.visibility = View.GONE
        }

        // The discovered-breeds text formats two numbers: for example, 5 scanned closed-world
        // breeds against a key list of size 20 fills the placeholders with "5" and "20".
        user?.let {
            // Show discovered results
            findViewById<TextView>(R.id.discoveredBreedsText).text =
                getString(R.string.x_x_discovered_breeds).format(
                    it.stats.scannedBreedInfosClosedWorld.size.toString(),
                    BreedKeys.getClosedWorldBreedKeys().size.toString()
                )

            // Show experience points
            findViewById<TextView>(R.id.treatsText).text = getString(R.string.x_treats).format(
                it.gamingProfile.totalXPText
            )

            supportActionBar?.title = getStyledTitle()
            // Show profile header with the user's badge icon
            findViewById<LinearLayout>(R.id.profileHeader).visibility = View.VISIBLE
            findViewById<UserBadgeIcon>(R.id.userBadgeIcon).showSocialUserImage(
                it,
                lifecycle,
            )

            // Show tabs and view pager
            findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
            findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).visibility =
                View.VISIBLE

            // Update follow statistics, might have been loaded before set user
            updateFollowStatistics(followStatistics)

            findViewById<Button>(R.id.headerButton).visibility = View.GONE

            // Show user description
            findViewById<TextView>(R.id.userDescriptionText).apply {
                text = it.userDescription ?: ""
                // The text is always set, but the view is shown only for a non-null description,
                // so an empty string still shows an empty view.
                visibility = if (it.userDescription != null) View.VISIBLE else View.GONE
                ViewUtils.enableLinks(this)
            }

            // Replacing this job cancels a tab load still running for an earlier redraw. The pager
            // stays hidden while `viewModel.load` suspends.
            userTabUpdateRoutine = lifecycleScope.launch {
                findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).visibility =
                    View.GONE
                viewModel.load(it)
                findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).visibility =
                    View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Apply the profile header color
        val color = ColorUtils.getThemeColor(this, R.attr.colorProfileHeader)
        findViewById<AppBarLayout>(R.id.activity_head).setBackgroundColor(color)
        ColorUtils.applyStatusBarColor(this, color)

        findViewById<LinearLayout>(R.id.followersLayout).setOnClickListener {
            onFollowersClicked(it)
        }
        findViewById<LinearLayout>(R.id.followingLayout).setOnClickListener { view: View ->
            onFollowingClicked(view)
        }

        // The view model acts as the ViewPager2 adapter. Touching it here creates it and the tab
        // list.
        findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).apply {
            adapter = viewModel
            ViewUtils.setupWithAdapter(this, viewModel)
        }

        // The mediator calls `onTabConfigured` for each pager position, so the tab count and
        // labels come from the view model.
        TabLayoutMediator(
            findViewById(R.id.tabLayout),
            findViewById(R.id.viewPager)
        ) { tab, position ->
            onTabConfigured(tab, position)
        }.attach()
    }

    override fun onResume() {
        super.onResume()
        // Calls `refreshProfile` on every resume, including the first one after `onCreate`.
        refreshProfile()
    }

    private fun onFollowersClicked(view: View) {
        // Clicks before a user is loaded are ignored.
        val user = this.user?.asResolvable() ?: return
        UserFollowListActivity.Launcher.start(
            user = user,
            baseActivity = this,
            kind = FollowListFragment.FollowViewKind.FOLLOWER
        )
    }

    private fun onFollowingClicked(view: View) {
        val user = this.user?.asResolvable() ?: return
        UserFollowListActivity.Launcher.start(
            user = user,
            baseActivity = this,
            kind = FollowListFragment.FollowViewKind.FOLLOWING
        )
    }

    private fun onTabConfigured(tab: TabLayout.Tab, position: Int) {
        // Each tab object configures its own `TabLayout.Tab`, looked up by the same position the
        // pager uses.
        viewModel.tabAt(position).configureTab(tab, this)
    }

    /**
     * Shows the block status view while the current user has blocked the displayed user, as long as
     * the activity is started.
     */
    private fun updateBlockStatusRoutine() {
        // Replacing the job cancels the previous watch. `repeatOnLifecycle` collects only while
        // the activity is at least started and restarts collection when it starts again.
        blockUpdateRoutine = lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                (user?.let {
                    // With no displayed user or no logged-in user this becomes `flowOf(false)`,
                    // which hides the banner once and completes.
                    currentLoggedinUser?.blockStatusFlow(it)
                } ?: flowOf(false)).collect { isBlocked ->
                    withContext(Dispatchers.Main) {
                        findViewById<LinearLayout>(R.id.blockedLayout).visibility =
                            if (isBlocked) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }

    /**
     * Defines the dimension pixel sizes to be used within this activity as a typed receptacle.
     */
    private fun dimensionPixelSizes(): IntArray {
        // Positional result: badge diameter, medium margin, then content padding. `toInt`
        // truncates, so 40.7px becomes 40.
        return intArrayOf(
            resources.getDimension(R.dimen.badge_icon_basic_medium_diameter).toInt(),
            resources.getDimension(R.dimen.margin_medium).toInt(),
            resources.getDimension(R.dimen.content_padding_absolute).toInt(),
        )
    }

    /** Shows the loading overlay (with [message]) or hides it; an error shows the error view. */
    protected fun setLoadingState(isLoading: Boolean, isError: Boolean, message: String?) {
        // The overlay is shown without the two flags passed as false. The error container's
        // visibility is set on every call, independently of loading.
        if (isLoading) showLoading(false, false, message) else hideLoading()
        findViewById<LinearLayout>(R.id.error_container).visibility = if (isError) View.VISIBLE else View.GONE
    }

    /** Called when a user was loaded (or none): the options menu depends on the user. */
    protected open fun onUserLoaded(user: SocialUser?) {
        // Forces the options menu to be rebuilt, so menu items can reflect the loaded user or its
        // absence.
        invalidateOptionsMenu()
    }

    protected fun hideSkeletonLoaders() {
        // Stops the shimmer on both follow rows and shows their real content.
        skeletonLoaders.forEach { it.showOriginal() }
    }

    /** Hides the views of each state (loading, error, sign-in, edit, follow) before a state is shown. */
    protected open fun resetViews() {
        // Subclasses that override this should keep these hides, since `updateUI` relies on them
        // before showing any state.
        hideLoading()
        arrayOf(R.id.error_container, R.id.login_with_email_buttons_container, R.id.edit_profile_button, R.id.followButton)
            .forEach { findViewById<View>(it).visibility = View.GONE }
    }

    /**
     * The ad configuration is bound to this activity.
     */
    override fun createAdController() = AdConfig(
        activity = this,
        adUnitId = "ca-app-pub-0000000000000000/0000000000"
    )
}
