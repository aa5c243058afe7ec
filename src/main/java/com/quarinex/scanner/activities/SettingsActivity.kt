/*
 * Shows two settings switches that write straight to AppSettings: offline mode and showing all
 * breeds. The offline switch can be used only when the purchases unlock it, and changing it asks
 * DownloadService to download if appropriate.
 */
package com.quarinex.scanner.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import base.BaseActivity
import billing.BillingManager
import com.quarinex.horsescanner.R
import com.quarinex.scanner.services.DownloadService
import settings.AppSettings

/** The user's settings: offline mode (where the purchases unlock it) and showing all breeds in results. */
class SettingsActivity : BaseActivity(R.layout.activity_inner_settings) {
    override val themeStyle: Int? get() = R.style.AppThemeGray
    override val titleResId: Int? get() = R.string.settings_title
    override fun showsBackButton() = true
    override fun hidesBottomNavigation() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = AppSettings.getInstance()
        val unlocked = BillingManager.entitlements().isOfflineModeUnlocked
        findViewById<SwitchCompat>(R.id.switchOfflineMode).apply {
            // When offline mode is locked, the switch is disabled but still shows the stored
            // value, and the locked hint below is shown instead.
            isEnabled = unlocked
            // The stored value is set before the listener is attached, so this first setting does
            // not write back or request a download.
            isChecked = settings.isOfflineModeEnabled
            setOnCheckedChangeListener { _, checked ->
                settings.isOfflineModeEnabled = checked
                // Whether a download actually starts is decided inside DownloadService after the
                // new value is stored.
                DownloadService.requestDownloadIfAppropriate()
            }
        }
        findViewById<TextView>(R.id.txtOfflineModeLocked).visibility = if (unlocked) View.GONE else View.VISIBLE
        findViewById<SwitchCompat>(R.id.switchShowAllBreeds).apply {
            // As above, the state is set before the listener, so opening the screen changes no
            // setting.
            isChecked = settings.isShowAllBreeds
            setOnCheckedChangeListener { _, checked -> settings.isShowAllBreeds = checked }
        }
    }
}
