package com.quarinex.scanner.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import auth.AuthService
import base.LogTagProvider
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.NavigationSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import df.BreedLookup
import social.SocialUser
import util.Logger
import util.NetworkUtils

/**
 * The activity shown in the profile-tab for the currently logged-in user.
 * Shows login buttons, error messages or the logged-in user's profile.
 */
class CurrentlyLoggedInUserProfileActivity : UserProfileActivity() {

    /**
     * Assigning a new job, or null, cancels the previous one, so at most one collector of the
     * logged-in user runs.
     */
    private var currentUserChangeJob by CurrentUserChangeJobDelegate(null)

    private class CurrentUserChangeJobDelegate(defaultValue: Job?) : ObservableProperty<Job?>(defaultValue) {
        // Runs after the new value is stored, so the old job is cancelled only once it has been
        // replaced.
        override fun afterChange(property: KProperty<*>, oldValue: Job?, newValue: Job?) {
            // cancel the previous job
            oldValue?.cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Button>(R.id.signup_with_email_button).setOnClickListener { onSignUpClicked() }
        findViewById<Button>(R.id.login_with_email_button).setOnClickListener { onLoginClicked() }
        findViewById<Button>(R.id.error_retry_button).setOnClickListener { retryLogin() }
    }

    private fun onLoginClicked() {
        Logger.info(LogTagProvider.tagFor(this), "User wants to log in.")
        startLoginFlow()
    }

    private fun onSignUpClicked() {
        Logger.info(LogTagProvider.tagFor(this), "User wants to sign up.")
        startLoginFlow()
    }

    private fun retryLogin() {
        val currentUser = user

        // No user at all, or a user without an owning part, means the login failed while
        // offline. The loading and error state is cleared before retrying.
        if (currentUser?.owning() == null) {
            // this means we failed the login with no internet connection, try again
            Logger.info(
                LogTagProvider.tagFor(this),
                "User wants to retry the login, after it failed because of a missing Internet connection."
            )
            setLoadingState(isLoading = false, isError = false, message = null)
            AuthService.instance.retry()
            updateUI(user)

        } else {
            Logger.info(LogTagProvider.tagFor(this), "Looks like a user was already logged in by now.")
            // if a user is logged in by now, update the ui
            updateUI(currentUser)
        }
    }

    private fun openProfileEditor() {
        Logger.debug(LogTagProvider.tagFor(this), "User wants to edit his/her profile.")

        // A null user or null owning part compares unequal to false, so only a non-anonymous owner
        // opens the editor.
        if (user?.owning()?.isAnonymous() == false) {
            startActivity(Intent(this, UserProfileEditorActivity::class.java))
        }
    }

    private fun setCurrentLoggedInUserAsUser() {
        // Follow the currently logged-in user and update this activity on each change.
        currentUserChangeJob = MainApp.getApp().database.currentLoggedinUserFlow().distinctUntilChanged()
            .onEach { newUser ->
                user = newUser
                // The user is assigned first so onUserLoaded and anything it calls see the new
                // value.
                onUserLoaded(newUser)
            }
            .flowOn(Dispatchers.Main)
            .launchIn(lifecycleScope)
    }

    override fun refreshProfile() {
        val currUser = user
        // The first call subscribes to the logged-in user. Later calls with a user already set
        // render it directly.
        if (currUser == null) {
            // No user set yet: observe the currently logged-in user.
            setCurrentLoggedInUserAsUser()
        } else {
            // Look up the user's breeds and save them
            val gamingProfile = user?.owning()?.gamingProfile
            val awardedBreeds = gamingProfile?.breeds
            awardedBreeds?.let {
                // Nothing is saved when the lookup returns null. Saving runs in the lifecycle
                // scope and stops if the activity is destroyed.
                val breedsRaw = BreedLookup.lookUpBreeds(it, this, true)
                if (breedsRaw != null) {
                    lifecycle.coroutineScope.launch {
                        BreedLookup.saveBreeds(breedsRaw)
                    }
                }
            }

            updateUI(currUser)
        }
    }

    override fun updateUI(user: SocialUser?) {
        super.updateUI(user)

        if(user != null) {
            // Show the buttons relevant for this user
            val owning = user.owning()
            // With no owning part, neither button is shown, but the loaders are still hidden.
            if (owning != null) {
                if (owning.isAnonymous()) {
                    val loginWithEmailContainer: LinearLayout = findViewById(R.id.login_with_email_buttons_container)
                    loginWithEmailContainer.visibility = View.VISIBLE
                } else {
                    val editProfileBtn = findViewById<Button>(R.id.edit_profile_button)
                    editProfileBtn.visibility = View.VISIBLE
                    editProfileBtn.setOnClickListener { openProfileEditor() }
                }
            }
            // Hide loading indicator
            hideSkeletonLoaders()
        } else {
            // With no user and no connection, the error container with its retry button is shown
            // instead of a spinner.
            if (NetworkUtils.isInternetAvailable(this)) {
                // show progress indicator while online
                setLoadingState(isLoading = true, isError = false, message = null)
            } else {
                // show error
                val errorContainer: LinearLayout = findViewById(R.id.error_container)
                errorContainer.visibility = View.VISIBLE

                // Hide loading indicator
                hideSkeletonLoaders()
            }
        }
    }
    private fun startLoginFlow() {
        AuthService.instance.requestLogin(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only this request code is forwarded to the auth service. Other results get only the
        // default handling.
        if (requestCode == AuthService.LOGIN_REQUEST_CODE) {
            AuthService.instance.handleActivityResult(this, requestCode, resultCode, data)
        }
    }

    override val navigationSection: NavigationSection? get() = NavigationSection.PROFILE

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        //If a user is logged in, an options menu with a link to a menu with more tabs is added.
        if(user?.owning() != null) {
            menuInflater.inflate(R.menu.show_more_tabs_menu, menu)
        }

        // Always true, so the menu is shown even when nothing was inflated. Whether the extra item
        // appears depends on the user at the time the menu is created.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_show_more_tabs -> {
                startActivity(Intent(this, MoreTabsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
