/*
 * Shows another user's profile with a follow button, block and unblock menu items, an unblock
 * button and a report item. The logged-in user is collected into currentLoggedinUser, and updateUI
 * or onCurrentUserChanged call updateFollowButton, which wires the button's clicks and fetches the
 * follow state into updateFollowButtonState. The flag blockingFlow is shared by the block menu
 * items and the unblock button: it disables all of them while a block change runs. Each job field
 * cancels its old job when it is given a new one, so rewiring the button never stacks collectors.
 */
package com.quarinex.scanner.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.NavigationSection
import com.quarinex.scanner.persisting.database.IsOfflineError
import com.quarinex.scanner.persisting.database.LoginOnlyFeature
import social.AuthenticatedSocialUser
import social.SocialUser
import gf.ResolvableReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.launch
import auth.AuthService
import util.Logger
import util.clicks
import base.tag
import pe.NetworkConstants
import kotlin.properties.Delegates

/**
 * The profile to show is read from the intent extra in refreshProfile, and only while no user is
 * loaded yet.
 */
class ForeignUserProfileActivity: UserProfileActivity() {

    override val titleResId: Int? = NavigationSection.PROFILE.titleResId

    /**
     * Last follow state put on the button; null means unknown or hidden, and a click then asks the
     * server with isFollowing.
     */
    private var followState: Boolean? = null
    /**
     * Only read by hidesBottomNavigation; while true the bottom navigation stays shown.
     */
    private var navBarVisible = true
    /**
     * Each of these four fields cancels the job it held whenever it is assigned, including when
     * assigned null, so at most one job of each kind runs.
     */
    private var currentLoggedinUserJob: Job? by Delegates.observable(null) { _, old, _ -> old?.cancel() }
    private var followFetchJob: Job? by Delegates.observable(null) { _, old, _ -> old?.cancel() }
    private var changeFollowJob: Job? by Delegates.observable(null) { _, old, _ -> old?.cancel() }
    private var followButtonClickJob: Job? by Delegates.observable(null) { _, old, _ -> old?.cancel() }

    init {
        // launchWhenCreated waits until the activity is created, since init runs before onCreate.
        lifecycleScope.launchWhenCreated {
            currentLoggedinUserJob = MainApp.getApp().database.currentLoggedinUserFlow()
                .onEach { currentLoggedinUser = it }
                .launchIn(this)
        }
    }

    /**
     * True while the shown user is being blocked or unblocked.
     */
    private val blockingFlow = MutableStateFlow(false)
    /**
     * Blocks the user or unblocks the user based on the [block] parameter.
     * @return True if the blocking/unblocking was started, false if it was not started because there is no user to change.
     */
    private fun changeBlockingState(block: Boolean): Boolean {
        // With no user loaded nothing starts and the menu listener returns false.
        val userToChange = user ?: return false
        // Runs in GlobalScope, so leaving the screen does not cancel the request; if there is no
        // logged-in user the call is skipped without an error.
        val job = GlobalScope.launch {
            try {
                if (block) {
                    database.currentLoggedinUser()?.block(userToChange)
                } else {
                    database.currentLoggedinUser()?.unblock(userToChange)
                }
            } catch (e: LoginOnlyFeature) {
                // A login-only failure asks for login and shows no error toast.
                AuthService.instance.requestLogin(this@ForeignUserProfileActivity)
            } catch (e: Exception) {
                Logger.error(tag(),
                    "Error while ${if (block) "blocking" else "unblocking"} ${userToChange.id}: $e")
                // GlobalScope.launch runs off the main thread, so the toast is posted on Main.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@ForeignUserProfileActivity,
                        R.string.an_unexpected_error_occurred, Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // Watches the request on the lifecycle scope and keeps blockingFlow true until it ends,
        // which disables both block menu items and the unblock button.
        lifecycleScope.launch {
            blockingFlow.emit(true)
            try {
                job.join()
                // A block removes the follows: the button reads the follow state again before the
                // block items are enabled.
                updateFollowButton(currentLoggedinUser, user)
                // followFetchJob was just replaced by updateFollowButton; joining it waits for the
                // new follow state, and it is null when no user is loaded.
                followFetchJob?.join()
            } finally {
                // In finally so the controls are enabled again even if this coroutine is
                // cancelled.
                blockingFlow.emit(false)
            }
        }
        // Returns before the request ends; true consumes the menu click.
        return true
    }

    /**
     * @param following If null is passed, the follow button will be hidden.
     */
    private fun updateFollowButtonState(following: Boolean?) {
        val shouldBeVisible = following != null
        // Stored even when null, so the next click falls back to asking the server.
        this.followState = following

        val followButton = findViewById<Button>(R.id.followButton)
        if (!shouldBeVisible) {
            followButton.visibility = View.GONE
            return
        }
        followButton.visibility = View.VISIBLE

        // Index 0 is textColor and index 1 is colorDecor, in the order of this array.
        val a = obtainStyledAttributes(
            intArrayOf(
                android.R.attr.textColor,
                R.attr.colorDecor
            )
        ) // Fetch attributes
        // following cannot be null here because the null case returned above.
        followButton.text = getString(if (following!!) R.string.following else R.string.follow)
        // Following uses colorDecor (blue if missing); not following uses textColor (white if
        // missing).
        followButton.setTextColor(if (following) a.getColor(1, Color.BLUE) else a.getColor(0, Color.WHITE))
        // Recycled only after both colors are read.
        a.recycle()
    }

    private fun updateFollowButton(loggedInUser: AuthenticatedSocialUser?, otherUser: SocialUser?) {
        val logTag = tag()
        val followButton = findViewById<Button>(R.id.followButton)
        followButton.setVisibility(if (otherUser == null) View.GONE else View.VISIBLE)
        // Reassigning cancels the previous click collector; conflate keeps only the latest click
        // that arrives during the 500 ms wait.
        followButtonClickJob = followButton.clicks()
            .conflate()
            .onEach {
                // Read at click time, while loggedInUser is the user captured when the button was
                // wired; an anonymous user counts as logged out.
                val currentUser = currentLoggedinUser
                if (currentUser != null && !currentUser.isAnonymous) {
                    // Reassigning cancels a change still running, so a newer click wins over an
                    // older request.
                    changeFollowJob = lifecycleScope.launch {
                        try {
                            Logger.info(logTag, "User ${loggedInUser?.id ?: "??"} want to change the follow status for ${otherUser?.id ?: "??"}")
                            if (otherUser != null && loggedInUser != null) {
                                // On timeout a TimeoutCancellationException leaves this block and
                                // reaches the outer catch.
                                withTimeout(NetworkConstants.MAX_DOWNLOAD_TIME_IN_MS.toLong()) {
                                    try {
                                        // The cached state wins over a server read; e.g.
                                        // followState true gives nowFollowing true, the button
                                        // turns to Follow and unfollow is sent.
                                        val nowFollowing = followState ?: loggedInUser.isFollowing(otherUser)
                                        // The button flips before the request. If the device is
                                        // offline it is hidden; after other errors the state is
                                        // read again.
                                        updateFollowButtonState(!nowFollowing)
                                        if (nowFollowing) {
                                            Logger.info(logTag, "Trigger unfollowing of ${otherUser.id}")
                                            loggedInUser.unfollow(otherUser)
                                        } else {
                                            Logger.info(logTag, "Trigger following of ${otherUser.id}")
                                            loggedInUser.follow(otherUser)
                                        }
                                    } catch (e: IsOfflineError) {
                                        // Offline hides the button instead of leaving the flipped
                                        // state shown.
                                        updateFollowButtonState(null)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Timeouts from withTimeout are caught here too. A failed change reads the
                            // follow state again; one cancelled by a newer click keeps that click's state.
                            if (e !is CancellationException || e is TimeoutCancellationException) updateFollowButton(loggedInUser, otherUser)
                            Logger.error(logTag, "Error while changing the follow status: $e")
                            Logger.logException(e)
                        }
                    }
                    // Wait at least 500ms before next click to prevent double clicks.
                    delay(500)
                } else {
                    // Not logged in: ask the user to log in.
                    val authService = AuthService.instance
                    authService.requestLogin(this@ForeignUserProfileActivity)
                }
            }
            .launchIn(lifecycleScope)
        // Fetches the initial state for the button; a new call replaces and cancels the previous
        // fetch.
        if (otherUser != null) {
            followFetchJob = lifecycleScope.launchWhenStarted {
                val isFollowing: Boolean? = try {
                    // With no logged-in user the state is false, so the button shows Follow and a
                    // click asks for login.
                    loggedInUser?.isFollowing(otherUser) ?: false
                } catch (e: IsOfflineError) {
                    Toast.makeText(
                        MainApp.getAppContext(),
                        R.string.we_got_some_troubles_with_your_internet_connection,
                        Toast.LENGTH_SHORT
                    ).show()
                    // Null after an offline error hides the button.
                    null
                }
                // Runs on the main thread through lifecycleScope, so the view can be changed
                // directly.
                updateFollowButtonState(isFollowing)
            }
        }
    }

    override fun onCurrentUserChanged(user: AuthenticatedSocialUser?) {
        super.onCurrentUserChanged(user)
        // Rewires the button for the new logged-in user against the profile already shown.
        updateFollowButton(user, this.user)
    }

    override fun updateUI(user: SocialUser?) {
        super.updateUI(user)
        // A null user leaves the button as it was.
        if (user != null) {
            updateFollowButton(currentLoggedinUser, user)
        }
    }

    /**
     * The highlighted section is the social feed, though the title comes from the profile section.
     */
    override val navigationSection: NavigationSection? get() = NavigationSection.SOCIAL_FEED

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Hands the login result to AuthService, which finishes the login that requestLogin
            // started from a click or a block attempt.
            AuthService.LOGIN_REQUEST_CODE -> {
                AuthService.instance.handleActivityResult(this, requestCode, resultCode, data)
            }
            else -> {}
        }
    }

    override fun hidesBottomNavigation(): Boolean {
        return !navBarVisible
    }

    override fun refreshProfile() {
        lifecycle.coroutineScope.launch {
            // Loads the user only once; later calls do nothing while a user is set.
            if (user == null) {
                showLoading(true, false)
                if (!intent.hasExtra("com.quarinex.horsescanner.EXTRA_USER")) {
                    val exception = IllegalStateException("Intent did not contain any user.")
                    Logger.error(tag(), "Intent did not contain any user.")
                    // Thrown inside the coroutine after the error is logged.
                    throw exception
                }
                val userReference = intent.getParcelableExtra<ResolvableReference<SocialUser>>("com.quarinex.horsescanner.EXTRA_USER")!!
                val user = userReference.resolve()
                this@ForeignUserProfileActivity.user = user
                // Rebuilds the menu so onCreateOptionsMenu collects the block status for the user
                // just set.
                invalidateOptionsMenu()
                hideLoading()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This button only ever unblocks, through changeBlockingState(false).
        findViewById<Button>(R.id.unblockButton).setOnClickListener(::onBlockButtonClicked)
        lifecycleScope.launch {
            // Collection restarts on each start; the StateFlow gives its current value first, so
            // the button state is current right away.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                blockingFlow.asStateFlow().onEach {
                    withContext(Dispatchers.Main) {
                        findViewById<Button>(R.id.unblockButton).let { blockButton ->
                            blockButton.isEnabled = !it
                        }
                    }
                }.launchIn(this)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // With no menu nothing is added.
        if (menu == null) return true
        menu.add(R.string.report_user).setOnMenuItemClickListener(::onReportMenuItemClicked)
        // Both block items stay hidden until a block status arrives.
        val blockItem = menu.add(R.string.action_block_other_user).apply {
            isVisible = false
            setOnMenuItemClickListener(::onBlockMenuItemClicked)
        }
        val unblockItem = menu.add(R.string.action_unblock_other_user).apply {
            isVisible = false
            setOnMenuItemClickListener(::onUnblockMenuItemClicked)
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                database.currentLoggedinUserFlow()
                    .flatMapLatest { currentLoggedinUser ->
                        val otherUser = user
                        if (otherUser == null) {
                            flowOf(null)
                        } else if (currentLoggedinUser == null) {
                            flowOf(null)
                        } else {
                            currentLoggedinUser.blockStatusFlow(otherUser)
                        }
                    }
                    .onEach { isBlocked ->
                        withContext(Dispatchers.Main) {
                            // Null status hides both items; false shows Block and true shows
                            // Unblock.
                            blockItem.isVisible = isBlocked == false
                            unblockItem.isVisible = isBlocked == true
                        }
                    }
                    .launchIn(this)

                // A running block change disables both items, just as it disables the unblock
                // button in onCreate.
                blockingFlow.asStateFlow().onEach {
                    withContext(Dispatchers.Main) {
                        blockItem.isEnabled = !it
                        unblockItem.isEnabled = !it
                    }
                }.launchIn(this)
            }
        }
        return true
    }

    /**
     * Returns false when no user is loaded, since changeBlockingState started nothing.
     */
    private fun onBlockMenuItemClicked(item: MenuItem) = changeBlockingState(true)
    private fun onUnblockMenuItemClicked(item: MenuItem) = changeBlockingState(false)
    /**
     * Always consumes the click once the dialog is shown.
     */
    private fun onReportMenuItemClicked(item: MenuItem) = showReportUserDialog().let { true }
    private fun onBlockButtonClicked(view: View?) {
        changeBlockingState(false)
    }
}
