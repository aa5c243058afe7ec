/*
 * Shows why a classification failed and offers retry, offline-mode or update paths. onCreate wires
 * the buttons and reads the required failure extra, and handleException turns it into a title, a
 * message and the visibility of the retry, offline and update sections. onResume re-reads the
 * history entry from the intent on every resume, deletes it if it is incomplete, and hides the
 * try-now section when none remains. tryAgainNow depends on that state: it runs only while the
 * try-now section is visible, which means onResume left a usable historyEntry.
 */
package com.quarinex.scanner.activities

import images.ImageBindingHelper
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quarinex.horsescanner.R
import com.quarinex.scanner.exceptions.NoValidHistoryEntryIntentException
import com.quarinex.scanner.exceptions.classificationfailed.ClassificationFailed
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailedServerError
import com.quarinex.scanner.history.HistoryEntry
import com.quarinex.scanner.history.HistoryEntryIntents
import base.BaseActivity
import billing.BillingManager
import util.Logger
import pe.NetworkConstants

class InferenceErrorActivity : BaseActivity(R.layout.activity_inner_inference_error) {

	companion object {
		private val TAG = InferenceErrorActivity::class.java.simpleName
	}

	override val themeStyle: Int?
        get() = R.style.AppThemeGray

	override fun hidesBottomNavigation(): Boolean {
		return false
	}
	override val outerLayoutResId: Int
		get() = R.layout.activity_outer_base_rd2020

	/**
	 * This stays null until onResume sets it, and again whenever no valid entry exists or an
	 * incomplete one was deleted.
	 */
	private var historyEntry: HistoryEntry? = null
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		findViewById<Button>(R.id.retryLaterButtonOne).setOnClickListener { _ -> onRetryLaterClicked() }
        findViewById<Button>(R.id.tryNowButtonOne).setOnClickListener { view -> tryAgainNow(view) }
        listOf<Button>(
            findViewById<Button>(R.id.btn_settings_androidrejection),
            findViewById<Button>(R.id.btn_settings_nointernet),
        ).forEach {
            it.setOnClickListener { _ ->
                openSettings()
            }
        }

        ImageBindingHelper.applyDrawable(findViewById<ImageView>(R.id.imageView), R.drawable.error_image)

        // The extra is required. If it is missing, the non-null cast throws and onCreate ends.
        val exception = intent.getSerializableExtra("com.quarinex.horsescanner.EXTRA_CLASSIFICATION_FAILED_EXCEPTION") as ClassificationFailed
        handleException(exception)
	}

	override fun onResume() {
		super.onResume()

		// Try to get the (unfinished) history entry for this run
		historyEntry = try {
			// The entry is re-parsed on every resume. A parse failure is logged and treated the
			// same as having no entry.
			HistoryEntryIntents.parseHistoryEntryFromIntent(this.intent)
		} catch (e: NoValidHistoryEntryIntentException) {
			Logger.warn(TAG, "Could not re-cover the failed history entry.")
			Logger.logException(e)
			null
		}

		// If we have an history entry, make sure it's at least valid...
		historyEntry?.let {
			// Incomplete entries are deleted from storage and dropped, so tryAgainNow never
			// relaunches one.
			if (!it.hasMinimumDataToStayAlive()) {
				Logger.warn(TAG, "Deleting incomplete history entry")
				historyEntry!!.delete()
				historyEntry = null
			}
		}

		// ... but hide the "try now" button if we don't have any.
		if (historyEntry == null) {
			// Nothing here makes this section visible again, so it stays hidden even if a later
			// resume finds an entry.
			findViewById<LinearLayout>(R.id.layoutTryNow).visibility = View.GONE
		}
	}

	/** Just cancel this activity, means go back. */
	private fun onRetryLaterClicked() {
		Logger.info(TAG, "The user wants to retry later.")
		onBackPressed()
	}

	/** Invoke the launch of the [InferenceActivity] with the [historyEntry] (hence, this must not be null). */
    fun tryAgainNow(view: View) {
		Logger.info(TAG, "The user wants to retry right now.")
		// InferenceActivity receives only the entry's timestamp. This activity then finishes, so
		// it is not left in the back stack.
		startActivity(Intent(this, InferenceActivity::class.java).putExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", historyEntry!!.timestamp))
		finish()
	}

	override fun getStyledTitle(): SpannableString {
		val title = getString(R.string.oops)
		val spannableString = SpannableString(title)
		// The bold span covers the whole title, from index 0 to title.length.
		spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
		return spannableString
	}

	private fun handleException(exception: ClassificationFailed) {
		// Extract the descriptive text elements displayed to the user
		val title = getString(exception.titleResId)
		// The description resource is optional. With none, message is empty and the description
		// view is hidden below, unless debug text gets appended.
		var message = exception.descriptionResId?.let { getString(it) } ?: ""

		if (NetworkConstants.isDebug()) {
			// Append additional debug information, if this is a debug build
			message += """
                
                
                Debug information:
                ${exception.message}
                """.trimIndent()
			if (exception.cause != null) {
				// The cause is added only if its text is not already inside the exception message.
				// For example, a message of "Request failed: timeout" with cause "timeout" adds no
				// extra line.
				if (!exception.message!!.contains(exception.cause!!.message!!)) {
					message += """
                        
                        Caused by: ${exception.cause!!.message}
                        """.trimIndent()
				}
				if (exception.cause is ServerRequestFailedServerError) {
					// getServerMessage supplies the text after "Request ID:", and "unknown" is
					// used when it returns null.
					message += """
                        
                        Request ID: ${(exception.cause as ServerRequestFailedServerError).getServerMessage() ?: "unknown"}
                        """.trimIndent()
				}
			}
		}

		// Apply the texts
		findViewById<TextView>(R.id.textViewTitle).text = title

		if (message.isNotEmpty()) {
			findViewById<TextView>(R.id.textViewDescription).text = message
		} else {
			findViewById<TextView>(R.id.textViewDescription).visibility = View.GONE
		}

        // The update section stays visible only when the failure was caused by an outdated client.
        if (!exception.isCauseOutdatedClient) {
            findViewById<LinearLayout>(R.id.btn_update_layout).visibility = View.GONE
        }

		// There are three outcomes. A non-retryable failure with offline mode unlocked shows only
		// the offline section. Any retryable failure shows only the retry section, whatever the
		// entitlement. Every other case hides both.
		if (!exception.isRetryable && BillingManager.entitlements().isOfflineModeUnlocked) {
            findViewById<LinearLayout>(R.id.layoutRetry).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutOfflineMode).visibility = View.VISIBLE
        } else if (exception.isRetryable) {
			findViewById<LinearLayout>(R.id.layoutRetry).visibility = View.VISIBLE
			findViewById<LinearLayout>(R.id.layoutOfflineMode).visibility = View.GONE
		} else {
			findViewById<LinearLayout>(R.id.layoutRetry).visibility = View.GONE
			findViewById<LinearLayout>(R.id.layoutOfflineMode).visibility = View.GONE
		}
	}

	/**
	 * Open the app settings activity (to let the user toggle the offline mode).
	 */
	fun openSettings() {
		Logger.info(TAG, "Opening the settings activity (to let the user toggle the offline mode.")
		// The settings screen opens on top, leaving this activity in the back stack.
		startActivity(Intent(this, SettingsActivity::class.java))
	}
}
