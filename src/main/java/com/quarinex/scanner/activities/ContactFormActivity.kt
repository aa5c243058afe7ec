/*
 * Collects a free-text message and, optionally, a reply email from the user. It sends them as a
 * feedback request together with device info and any feedback details passed in. onCreate reads
 * the intent extras to prefill the message, set the hint, choose the subject key and decide
 * whether an email is mandatory, then wires the close and send buttons. Pressing send runs
 * submitMessage, which validates the input and calls sendFeedback. The messageSent flag set there
 * later decides the result code in finishWithResult. When an email was given, the form switches to
 * a success view instead of closing.
 */
package com.quarinex.scanner.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import base.LogTagProvider
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.feedback.PendingFeedbackRequest
import com.quarinex.scanner.feedback.ResultFeedback
import com.quarinex.scanner.utils.DeviceInfo
import util.Logger
import util.Preconditions

/**
 * Shown inside the dialog-style outer layout given by outerLayoutResId, so the form appears as a
 * wrap-content dialog; the toolbar is hidden in onCreate.
 */
class ContactFormActivity : BaseActivity(R.layout.activity_inner_contact_form) {

    /**
     * An input [ResultFeedback] object to this activity. Its [ResultFeedback.feedbackDetails] are attached
     * to the feedback request that is sent.
     */
    private var feedback: ResultFeedback? = null
    /**
     * Copied from EXTRA_REQUIRE_EMAIL in onCreate; when true, the email switch is forced on and
     * hidden, so every submit must carry a valid email.
     */
    private var requireEmail = false
    /**
     * Set only after sendFeedback has persisted and submitted a request; finishWithResult turns it
     * into RESULT_OK, otherwise RESULT_CANCELED.
     */
    private var messageSent = false

    /**
     * Assigned in onCreate before any button can be pressed, falling back to UNKNOWN_SUBJECT when
     * the extra is missing, so sendFeedback never reads it uninitialised.
     */
    private lateinit var subjectKey: String

    /**
     * Reads the same extra as requireEmail, so the bottom navigation is hidden exactly when an
     * email is mandatory.
     */
    override fun hidesBottomNavigation() = intent.getBooleanExtra(EXTRA_REQUIRE_EMAIL, false)

    override val outerLayoutResId: Int get() {
        return R.layout.activity_outer_dialog_wrap_content
    }

    /**
     * Expects a message and email that submitMessage has already trimmed and validated.
     */
    private fun sendFeedback(message: String, userEmail: String?) {
        // User wants to send a message to the app makers
        Preconditions.checkNotEmpty(message,
            "The given user message text must not be empty") // just for sanity
        val deviceInfo = DeviceInfo.getDeviceInfo()
        // Details are attached only when a ResultFeedback came in through EXTRA_FEEDBACK;
        // otherwise the request carries null.
        val feedbackDetails = if (feedback == null) null else feedback!!.feedbackDetails
        val request = PendingFeedbackRequest(
            message,
            deviceInfo,
            null,
            userEmail,
            feedbackDetails,
            subjectKey
        )
        request.persist()
        request.submit()

        // Set after both calls return, so an exception from persist or submit leaves the result as
        // RESULT_CANCELED.
        messageSent = true
    }

    private fun finishWithResult() {
        val intent = Intent()
        // The empty Intent carries no data, so callers only learn whether a message was sent.
        // Closing before sending gives RESULT_CANCELED, and closing the success view after an
        // email send gives RESULT_OK.
        setResult(if (messageSent) Activity.RESULT_OK else Activity.RESULT_CANCELED, intent)
        finish()
    }

    private fun adjustInputForKeyboard() {
        // Hides the soft keyboard once the input fields are replaced by the success view.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    /**
     * Called when the switch to send an email along with the user message is turned on
     * while the email field is still empty. Does nothing.
     */
    protected fun onEmailEmpty() {
    }

    /**
     * Validates the user input and sends the feedback.
     *
     * In case of invalid input, issue the user with an informative toast.
     */
    private fun submitMessage() {
        val allowEmail = findViewById<Switch>(R.id.allow_email_switch).isChecked
        var userMsgText = findViewById<EditText>(R.id.user_message_edit_text).text.toString()
        // Null when the switch is off, so no email is sent; in requireEmail mode the switch is
        // checked and the field is always read.
        val userEmail: String? = if (allowEmail) findViewById<EditText>(R.id.email_edit_text).text.toString() else null

        //Trim whitespace from both ends
        userMsgText = userMsgText.trim { it <= ' ' }

        //Validate user text and email input
        if (userMsgText.isEmpty()) {
            Toast.makeText(MainApp.getApp(), R.string.please_enter_your_message_before_sending, Toast.LENGTH_SHORT).show()
            return
        }
        // userEmail is non-null whenever allowEmail is true, so this check runs the address
        // pattern rather than the null branch.
        if (allowEmail && !isValidEmail(userEmail)) {
            Toast.makeText(MainApp.getApp(), R.string.if_you_want_an_email_it_must_be_valid, Toast.LENGTH_SHORT).show()
            return
        }

        sendFeedback(userMsgText, userEmail)

        // With an email, the form stays open on the success view and the user leaves through the
        // close button; without one, it thanks the user by toast and finishes at once.
        if (allowEmail) {
            // Instead of finishing the activity after success, show the success view.
            // First, hide the message view
            findViewById<LinearLayout>(R.id.message_container).visibility = View.GONE
            // Then switch to the success view
            findViewById<LinearLayout>(R.id.success_container).visibility = View.VISIBLE
            // Hide the keyboard
            adjustInputForKeyboard()
        } else {
            Toast.makeText(MainApp.getApp(), R.string.thank_you_for_your_feedback, Toast.LENGTH_SHORT).show()
            finishWithResult()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE

        // Null when the caller passed no feedback, in which case no details are attached to the
        // request.
        feedback = intent.getSerializableExtra(EXTRA_FEEDBACK) as ResultFeedback?

        subjectKey = intent.getStringExtra(EXTRA_USER_FEEDBACK_SUBJECT_KEY) ?: "UNKNOWN_SUBJECT"

        val contactFormDefaultMsg = intent.getStringExtra(EXTRA_DEFAULT_MSG_TEXT)
        if(contactFormDefaultMsg != null) {
            // Prefills the message field; the user can still edit or clear it before sending.
            findViewById<EditText>(R.id.user_message_edit_text).setText(contactFormDefaultMsg)
        }

        val contactFormTextExplanation = intent.getStringExtra(EXTRA_TEXT_EXPLANATION)
        if(contactFormTextExplanation != null) {
            // Sets the hint, which the EditText shows only while the field is empty.
            findViewById<EditText>(R.id.user_message_edit_text).hint = contactFormTextExplanation
        }
        // A preset message keeps the field non-empty, so the hint would not appear; this is only
        // logged, with an exception that is created but not thrown, and the activity continues.
        if(contactFormDefaultMsg != null && contactFormTextExplanation != null) {
            val throwaway = RuntimeException("If you specify EXTRA_DEFAULT_MSG_TEXT and EXTRA_TEXT_EXPLANATION, " +
                    "EXTRA_TEXT_EXPLANATION will never be used.")
            Logger.warn(LogTagProvider.tagFor(this), "If you specify EXTRA_DEFAULT_MSG_TEXT and EXTRA_TEXT_EXPLANATION, " +
                    "EXTRA_TEXT_EXPLANATION will never be used.")
            Logger.logException(throwaway)
        }

        requireEmail = intent.getBooleanExtra(EXTRA_REQUIRE_EMAIL, false)

        // The switch is checked, disabled and hidden so the user cannot opt out, and the email
        // field is shown from the start.
        if(requireEmail) {
            findViewById<Switch>(R.id.allow_email_switch).isChecked = true
            findViewById<Switch>(R.id.allow_email_switch).isEnabled = false
            findViewById<Switch>(R.id.allow_email_switch).visibility = View.GONE
            findViewById<LinearLayout>(R.id.email_input_container).visibility = View.VISIBLE
        } else {
            // Shows the email field only while the switch is on; turning it on with an empty field
            // also calls onEmailEmpty.
            findViewById<Switch>(R.id.allow_email_switch).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked && findViewById<EditText>(R.id.email_edit_text).text.toString().length == 0) {
                    onEmailEmpty()
                }
                findViewById<LinearLayout>(R.id.email_input_container).visibility = if (isChecked) View.VISIBLE else View.GONE
            }
        }

        findViewById<Button>(R.id.close_button).setOnClickListener {
            finishWithResult()
        }

        val sendButton = findViewById<Button>(R.id.send_button)
        sendButton.setOnClickListener { submitMessage() }
    }

    companion object {

        const val EXTRA_FEEDBACK = "com.quarinex.horsescanner.ContactFormActivity.EXTRA_FEEDBACK"
        const val EXTRA_USER_FEEDBACK_SUBJECT_KEY =
            "com.quarinex.horsescanner.ContactFormActivity.EXTRA_USER_FEEDBACK_SUBJECT_KEY"
        const val EXTRA_DEFAULT_MSG_TEXT = "com.quarinex.horsescanner.ContactFormActivity.EXTRA_DEFAULT_MSG_TEXT"
        const val EXTRA_TEXT_EXPLANATION = "com.quarinex.horsescanner.ContactFormActivity.EXTRA_TEXT_EXPLANATION"
        const val EXTRA_REQUIRE_EMAIL = "com.quarinex.horsescanner.ContactFormActivity.EXTRA_REQUIRE_EMAIL"

        /**
         * Null yields false; otherwise the whole sequence must match Android's EMAIL_ADDRESS
         * pattern, so leading or trailing spaces fail.
         */
        fun isValidEmail(target: CharSequence?): Boolean {
            return if (target == null) false else android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

}
