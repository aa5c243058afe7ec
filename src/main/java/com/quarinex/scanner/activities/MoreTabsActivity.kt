/*
 * Shows a menu of extra actions and sends each tapped entry to another screen, an external link or
 * share, or the sign-out flow. onResume builds a fresh MoreMenuAdapter and attaches it, together
 * with a click listener, to the list view, so handleMenuItemClick resolves the tapped position
 * through that adapter. Logout runs in a lifecycle coroutine: processLogout picks the dialog texts
 * depending on whether history sync is still running, then suspends in showLogoutConfirmDialog
 * until the user answers. Views are looked up through a cache keyed by view id.
 */
package com.quarinex.scanner.activities

import adapters.MoreMenuAdapter
import le.AdConfig
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.lifecycle.coroutineScope
import auth.AuthService
import base.LOG_TAG
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.ErrorDialogs
import database.AppDatabase
import kotlinx.coroutines.launch
import settings.AppSettings
import utils.AppFlavorLauncher
import util.Logger
import utils.NetInfo
import utils.ShareContent
import utils.SocialMedia
import java.util.LinkedHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MoreTabsActivity : BaseActivityWithAds(R.layout.activity_inner_more_tabs) {

    /**
     * Read through MainApp on every access instead of being stored; here it is only used to ask
     * the history syncer whether uploads are still pending.
     */
    private val database: AppDatabase
        get() = MainApp.getApp().database

    /**
     * Suspends until the user picks a button or cancels and returns true only when the user confirmed, the
     * device is online and sign-out was started. Offline confirmation shows an error and returns
     * false.
     */
    private suspend fun showLogoutConfirmDialog(menuItem: MoreMenuAdapter.MenuEntry, @StringRes message: Int, @StringRes confirmString: Int, @StringRes cancelString: Int): Boolean {
        // suspendCoroutine turns the dialog's callbacks into one Boolean result; a Continuation
        // may be resumed only once, which is why the positive handler clears its local reference
        // after resuming.
        return suspendCoroutine {
            var dialogContinuation: Continuation<Boolean>? = it
            val builder = AlertDialog.Builder(this, R.style.AppTheme_AlertDialog)
            builder.setPositiveButton(confirmString, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // Returns early if this dialog's continuation has already been consumed.
                    dialogContinuation ?: return
                    Logger.verbose(this@MoreTabsActivity.LOG_TAG, "The user explicitly confirmed the logout.")
                    // Connectivity is checked only after the user confirms, so an offline user
                    // gets an error dialog and a false result, and the menu stays unchanged.
                    if (!NetInfo.isOnline(this@MoreTabsActivity)) {
                        Logger.info(this@MoreTabsActivity.LOG_TAG, "Could not logout because of missing internet connection, although user confirmed the logout.")
                        ErrorDialogs.showNiceErrorDialog(this@MoreTabsActivity, R.string.please_try_again_later, R.string.logout_only_availabe_while_online)
                        dialogContinuation?.resume(false)
                        dialogContinuation = null  // Set to null, so that the continuation is only resumed once.
                        return
                    }
                    // Sign-out is started and the tapped LOG_OUT entry is removed from the adapter
                    // at once, so the list stops offering it without being rebuilt.
                    this@MoreTabsActivity.showLoading(false, false, null)
                    AuthService.instance.signOut(this@MoreTabsActivity)
                    // The non-null assertion relies on onResume having set the adapter, which
                    // happens before any list click can open this dialog.
                    this@MoreTabsActivity._adapter!!.removeItem(menuItem)
                    dialogContinuation?.resume(true)
                    dialogContinuation = null  // Set to null, so that the continuation is only resumed once.
                }
            })
            builder.setNegativeButton(cancelString) { _, _ ->
                Logger.verbose(this.LOG_TAG, "The user reconsidered and so we won't perform a logout.")
                dialogContinuation?.resume(false)
            }
            // Back press or a tap outside the dialog cancels it and resumes with false, so
            // processLogout does not stay suspended.
            builder.setOnCancelListener { dialogContinuation?.resume(false) }

            builder.setMessage(message).setTitle(R.string.attention)
            val dialog: AlertDialog = builder.create()

            dialog.show()
        }
    }


    /**
     * The position comes straight from the list view and is resolved through the same adapter;
     * items that are not MenuEntry are ignored.
     */
    private fun handleMenuItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val menuItem = _adapter!!.getItem(position)
        if (menuItem !is MoreMenuAdapter.MenuEntry) return
        when (menuItem.buttonEnum) {
            MoreMenuAdapter.MoreMenuItem.SETTINGS -> openSettings()
            MoreMenuAdapter.MoreMenuItem.BUY_PREMIUM -> openShopping()
            MoreMenuAdapter.MoreMenuItem.TIPS -> openTips()
            MoreMenuAdapter.MoreMenuItem.INSTAGRAM -> SocialMedia.instagram(this)
            MoreMenuAdapter.MoreMenuItem.FACEBOOK -> SocialMedia.facebook(this)
            MoreMenuAdapter.MoreMenuItem.TRANSLATE -> openTranslations()
            MoreMenuAdapter.MoreMenuItem.CONTACT_US -> openContactForm()
            MoreMenuAdapter.MoreMenuItem.ABOUT_THIS_APP -> openInfo()
            MoreMenuAdapter.MoreMenuItem.SHARE_APP_DOWNLOAD_LINK -> shareDownloadLink()
            MoreMenuAdapter.MoreMenuItem.OTHER_APP_FLAVOR -> {
                // OTHER_APP_FLAVOR entries are expected to carry a launchable flavor; a null value
                // throws here.
                AppFlavorLauncher.launch(menuItem.appFlavorThatCanBeLaunched!!, this)
            }
            MoreMenuAdapter.MoreMenuItem.LOG_OUT -> processLogout(menuItem)

            else -> Logger.verbose(this.LOG_TAG, "enum argument can be null in Java. as long as MoreMenuItem is a Java class we use this else clause.")
        }
    }

    private fun processLogout(menuItem: MoreMenuAdapter.MenuEntry) {
        Logger.verbose(this.LOG_TAG, "User wants to log out.")

        // Loading is shown before the coroutine starts, and hideLoading runs after the dialog
        // returns, whichever answer the user gave.
        this.showLoading(false, true, null)
        // Tied to the activity lifecycle, so the suspended dialog wait is cancelled if the
        // activity is destroyed.
        this.lifecycle.coroutineScope.launch {

            // Example: while images are still uploading, the dialog warns about the incomplete
            // upload and offers continue-logout or save-data; otherwise it shows the plain
            // data-loss warning with log-out and cancel.
            val (message, confirmString, cancelString) = if (this@MoreTabsActivity.database.historyEntrySyncer.isSyncStillInProgress())
                Triple(R.string.user_tried_logout_while_image_upload_incomplete,
                    R.string.continue_logout_while_uploading_images,
                    R.string.save_data)
            else
                Triple(R.string.really_wanna_logout_data_cant_be_saved,
                    R.string.log_out,
                    R.string.text_button_cancel)

            // The Boolean result is not used here; on confirmation the dialog has already started
            // sign-out and removed the menu entry.
            this@MoreTabsActivity.showLogoutConfirmDialog(menuItem, message, confirmString, cancelString)
            this@MoreTabsActivity.hideLoading()
        }
    }

    /**
     * Null until the first onResume, then replaced on every resume.
     */
    private var _adapter: MoreMenuAdapter? = null

    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Only found views are cached, so an id that is missing from the layout is searched again on
     * each call.
     */
    override fun findCachedView(i: Int): View? {
        var view = viewCache[i]
        if (view == null) {
            val viewFound = findViewById<View>(i)
            if (viewFound != null) {
                view = viewFound
                viewCache[i] = view
            }
        }
        return view
    }

    override val outerLayoutResId = R.layout.activity_outer_base_rd2020
    override val themeStyle: Int? get() = R.style.AppThemeGray
    override val isAdsEnabled: Boolean = true

    override fun createAdController(): AdConfig {
        return AdConfig(this, "YOUR_AD_UNIT_ID")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // A new adapter on each resume means the entries are rebuilt every time the activity
        // returns to the foreground.
        _adapter = MoreMenuAdapter(this)
        (findCachedView(R.id.moretabslistView) as ListView).adapter = _adapter
        (findCachedView(R.id.moretabslistView) as ListView).onItemClickListener = createItemClickListener()
        // Refreshes the toolbar's account information after the menu is rebuilt.
        primaryToolbar.updateAccountFocusedInfo()
    }

    fun openSettings() {
        Logger.info(LOG_TAG, "Opening the settings activity")
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    fun openInfo() {
        Logger.info(LOG_TAG, "Opening the info activity")
        val intent = Intent(this, InfoActivity::class.java)
        startActivity(intent)
    }


    fun openShopping() {
        ShoppingActivity.openIfAvailable(this)
    }

    fun openTips() {
        Logger.info(LOG_TAG, "Opening the tips activity")
        val intent = Intent(this, TipsActivity::class.java)
        startActivity(intent)
    }

    private fun openContactForm() {
        val intent = Intent(this, ContactFormActivity::class.java)
        // Marks the contact form with the GENERAL feedback subject.
        intent.putExtra("com.quarinex.horsescanner.ContactFormActivity.EXTRA_USER_FEEDBACK_SUBJECT_KEY", "GENERAL")
        startActivity(intent)
    }

    private fun openTranslations() {
        NetInfo.openUrl("https://translations.example/engage/scanner/", this)
    }

    private fun shareDownloadLink() {
        Logger.info(LOG_TAG, "The user wants to share a download link of the current app flavor.")
        primaryToolbar.sendPageImpressionToGoogleAnalyticsAsync()
        // The share chooser carries both the plain-text download link and an HTML version, and the
        // receiving app picks the one it supports.
        ShareCompat.IntentBuilder.from(this)
            .setType("text/plain")
            .setChooserTitle(R.string.share_download_link)
            .setText(AppSettings.get().downloadLink)
            .setHtmlText(ShareContent.htmlText())
            .startChooser()
    }

    /**
     * Forwards the list view's click arguments unchanged to handleMenuItemClick.
     */
    private fun createItemClickListener() =
        AdapterView.OnItemClickListener { adapter, view, position, id ->
            handleMenuItemClick(adapter, view, position, id)
        }

}
