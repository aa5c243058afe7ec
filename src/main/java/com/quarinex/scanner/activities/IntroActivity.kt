/*
 * Runs the first-start intro as a four-slide AppIntro2 sequence. It asks for camera access, plus
 * storage access on older Android, and requests ad consent once every asked permission is granted.
 * The sign-up and login buttons either start a login flow or go on at once for a user who is
 * already signed in. The done button and the return from the login flow both lead to
 * proceedToMain, which may open the shopping screen and then calls finish. The finish override
 * notifies the ads controller and schedules a delayed analytics event.
 */
package com.quarinex.scanner.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import auth.AuthService
import auth.AuthSession
import com.github.appintro.AppIntro2
import com.github.appintro.AppIntroCustomLayoutFragment
import com.github.appintro.AppIntroPageTransformerType
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.ads.AdsInitializer
import settings.AppSettings
import advertising.AdsController
import tracking.AnalyticsTracker
import base.LogTagProvider
import util.Logger

class IntroActivity : AppIntro2() {

    companion object {
        /**
         * Uses the application context because it runs after a delay that starts in finish; the
         * activity is used only for the log tag.
         */
        private fun trackDelayedCompletion(introActivity: IntroActivity) {
            Logger.info(LogTagProvider.tagFor(introActivity), "Delayed triggering app intro completion for Analytics.")
            AnalyticsTracker(MainApp.getAppContext()).trackIntroCompleted()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With skipping off and back locked below, the intro cannot be left before reaching done
        // or a login path.
        setSkipButtonEnabled(false)
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_app_intro_welcome))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_app_intro_access))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_app_intro_quality))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_app_intro_signup))

        val requiredPermissions = mutableListOf(Manifest.permission.CAMERA)
        // Write access to external storage is only requested on API 28 and below.
        if (Build.VERSION.SDK_INT <= 28)
            requiredPermissions += Manifest.permission.WRITE_EXTERNAL_STORAGE
        // The request is tied to slide number 2 and marked as required.
        askForPermissions(
            requiredPermissions.toTypedArray(),
            2,
            true
        )

        setTransformer(AppIntroPageTransformerType.Parallax())
        setSystemBackButtonLocked(true)
    }

    override fun onUserDeniedPermission(permissionName: String) {
        Toast.makeText(this, R.string.app_intro_access_description, Toast.LENGTH_LONG).show()
    }

    /**
     * Called when the user has chosen not to be asked again, so a different hint is shown than for
     * a plain denial.
     */
    override fun onUserDisabledPermission(permissionName: String) {
        Toast.makeText(this, R.string.denied_permissions_never_ask_again, Toast.LENGTH_LONG).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // all() is true for an empty array, so an empty grant result also leads to the consent
        // request.
        val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        Logger.debug(LogTagProvider.tagFor(this), "Asking for the ad consent form.")
        if (allGranted)
            AdsInitializer.instance.requestConsent(this)
    }


    private fun proceedToMain() {
        val showShoppingScreen = MainApp.getApp().remoteConfig
            .getBoolean("show_shopping_screen_after_tutorial")
        Logger.info(LogTagProvider.tagFor(this), "A/B test show_shopping_screen_after_tutorial: $showShoppingScreen")

        // The shopping screen opens only when the remote flag is true and the user has not seen it
        // yet; the intro finishes in both cases.
        if (showShoppingScreen && !AppSettings.instance.hasSeenShopping()) {
            ShoppingActivity.openIfAvailable(this)
        }
        finish()
    }

    private fun startLogin() {
        val currentUser = AuthSession.getCurrentUser()
        // A missing or anonymous user goes through the login flow, whose result returns through
        // onActivityResult.
        if (currentUser == null || currentUser.isAnonymous) {
            AuthService.instance.requestLogin(this)
        } else {
            Toast.makeText(this, R.string.successfully_logged_in, Toast.LENGTH_SHORT).show()
            proceedToMain()
        }
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        proceedToMain()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // proceedToMain runs for every result with the login request code; resultCode is not
        // checked here.
        if (requestCode == AuthService.LOGIN_REQUEST_CODE) {
            AuthService.instance.handleActivityResult(this, requestCode, resultCode, data)
            proceedToMain()
        }
    }

    /**
     * Every path out of the intro calls finish, so the ads and analytics hooks run here; the event
     * is posted 25000 ms (25 s) later on a Handler.
     */
    override fun finish() {
        super.finish()
        Logger.info(LogTagProvider.tagFor(this), "The user has completed the app intro.")
        AdsController.instance.onIntroCompleted()

        // Report the intro completion to analytics after a delay.
        Handler().postDelayed({ trackDelayedCompletion(this) }, 25000)
    }

    /**
     * The (View) parameter matches the signature that an android:onClick handler needs; both
     * buttons run the same login path.
     */
    fun onBtnSignUp(view: View) {
        Logger.info(LogTagProvider.tagFor(this), "User wants to sign up.")
        startLogin()
    }

    fun onBtnLogin(view: View) {
        Logger.info(LogTagProvider.tagFor(this), "User wants to log in.")
        startLogin()
    }

}
