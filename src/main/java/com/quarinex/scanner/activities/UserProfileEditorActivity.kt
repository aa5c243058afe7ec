/*
 * Lets the logged-in user edit their display name, description and profile picture, and delete
 * their account. onCreate binds the current user into the form and starts debounced text-change
 * flows. These check the username against the database and keep the save menu item's enabled state
 * current, while a flow of the logged-in user rebinds the form whenever it changes. A new picture
 * goes through the image picker, then a square crop, then decoding into previewBitmap. UserChanges
 * compares the form with the user and drives save enabling, the unsaved-changes prompt on back,
 * and the actual save.
 */
package com.quarinex.scanner.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.UserBadgeIcon
import com.quarinex.scanner.gui.showInfoMessage
import com.quarinex.scanner.persisting.database.InvalidUsernameChoice
import com.quarinex.scanner.persisting.database.IsOfflineError
import database.AppDatabase
import social.AuthenticatedSocialUser
import social.UsernameResult
import base.BaseActivity
import base.logTag
import imaging.UriBitmapSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import util.ImagePicker
import util.NetworkUtils
import util.ValueHolder
import mf.get
import util.getThemeColor
import util.hideKeyboard
import util.hideKeyboardIfTappedOutside
import util.loge
import util.logi
import util.logv
import util.setStatusBarColor
import util.tagOf
import util.textChanges
import com.theartofdev.edmodo.cropper.CropImage
import java.util.Locale

class UserProfileEditorActivity : BaseActivity(R.layout.activity_inner_user_profile_editor) {
    /**
     * Source of the current user, the username check and the logged-in user flow used throughout
     * the screen.
     */
    private val userService: AppDatabase = MainApp.getApp().database
    private val imagePicker = ImagePicker()
    /**
     * Set only by showUsernameCheck and read by refreshSaveMenuItem, so an invalid username keeps
     * save disabled even when other fields changed.
     */
    private var hasUsernameError: Boolean = false

    /** The current bitmap that the user is watching, and that will (if object is created) become the new user profile picture **/
    private var previewBitmap: Bitmap? = null

    /**
     * Both stay null until onCreateOptionsMenu runs, so the safe calls elsewhere do nothing when
     * the form is bound or refreshed before the menu exists.
     */
    private var saveMenuItem: MenuItem? = null
    private var deleteMenuItem: MenuItem? = null

    /**
     * Read anew on every access, so two reads within one method can see different users if the
     * login changes in between.
     */
    val currentUser: AuthenticatedSocialUser?
        get() = userService.currentLoggedinUser()

    override val outerLayoutResId: Int get() = R.layout.activity_outer_base_rd2020
    override val themeStyle: Int? get() = R.style.AppThemeColorFlavor1
    override fun showsBackButton(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set toolbar colors
        val toolbarColor = getThemeColor(R.attr.colorProfileHeader)
        findViewById<AppBarLayout>(R.id.activity_head).setBackgroundColor(toolbarColor)
        setStatusBarColor(toolbarColor)

        // Labels, hints, translated strings
        findViewById<TextView>(R.id.userNameLabel).setText(R.string.user_name)
        // Shows the public information string in parentheses, with a leading space so it follows
        // the label text.
        findViewById<TextView>(R.id.publicInformationLabel).text = " (" + get(R.string.public_information, this) + ")"

        // Add listeners
        findViewById<Button>(R.id.changeImageButton).setOnClickListener { onChangeImageButtonClicked() }
        findViewById<UserBadgeIcon>(R.id.userBadgeIcon).setOnClickListener { onBadgeClicked() }
        // Both editors handle their action the same way, closing the keyboard and clearing focus;
        // returning true marks the action as consumed.
        findViewById<EditText>(R.id.usernameText).setOnEditorActionListener { _, _, _ -> onDescriptionEditorAction() }
        findViewById<EditText>(R.id.userDescription).setOnEditorActionListener { _, _, _ -> onDescriptionEditorAction() }

        // Bind the initial user data
        bindUser(currentUser)

        // Only logs; bindUser has already disabled the fields and buttons for a null or anonymous
        // user.
        if (currentUser?.isAnonymous() != false) {
            loge(logTag, "Can't deal with a user's profile without a user being logged in.")
        }

        // Listener that will validate the current text whether it can be used as a username or not.
        pendingJobs.forEach { it.cancel() }
        // pendingJobs is declared below onCreate but is a property initializer, so it already
        // exists here; cancelling first keeps at most one pair of form listeners alive.
        pendingJobs.clear()

        // After one second without typing, text that differs from the current display name is
        // checked with usernameAllowed, while text equal to it counts as valid at once.
        findViewById<EditText>(R.id.usernameText)
            .textChanges()
            .debounce(1000L) // The delay it takes until fire a new event
            .onEach {
                // NEVER fail inside this block. If so, following actions are cancelled and will never get executed.
                if (it.toString() != currentUser?.displayName) {
                    // Only IsOfflineError is turned into null, meaning the name could not be
                    // checked; showUsernameCheck then hides the error text but keeps the previous
                    // error flag.
                    val checkResult = try {
                        userService.usernameAllowed(it.toString())
                    } catch (e: IsOfflineError) {
                        null
                    }
                    // The result is shown on the main dispatcher, and join makes the collector
                    // wait until the UI reflects it before handling the next debounced text.
                    coroutineScope {
                        launch(Dispatchers.Main) {
                            showUsernameCheck(checkResult)
                        }.join()
                    }
                } else {
                    // lifecycleScope runs on the main dispatcher by default, so this branch
                    // updates views directly without switching threads.
                    showUsernameCheck(UsernameResult.valid())
                }
            }
            .launchIn(lifecycleScope)
            .also { pendingJobs.add(it) }

        // Same for the user description listener, just checks if it got changed
        findViewById<EditText>(R.id.userDescription)
            .textChanges()
            .debounce(300L) // The delay it takes until fire a new event
            .onEach {
                // Description edits are not validated; they only decide, through UserChanges,
                // whether saving is possible.
                refreshSaveMenuItem()
            }
            .launchIn(lifecycleScope)
            .also { pendingJobs.add(it) }

        // Listen to late arrivals of the user data as well (e.g. in case that the user got logged out)
        lifecycleScope.launchWhenCreated {
            // distinctUntilChanged skips repeated equal user values; each new one resets the form,
            // dropping typed edits and any picked picture.
            userService.currentLoggedinUserFlow().distinctUntilChanged().collect { currentUser ->
                bindUser(currentUser)
            }
        }
    }

    private val pendingJobs = mutableListOf<Job>()
    /**
     * A null result means the name was not checked; otherwise the error text and hasUsernameError
     * follow the result, and save enabling is refreshed last so it sees the new flag.
     */
    private fun showUsernameCheck(usernameResult: UsernameResult?) {
        if (usernameResult == null) {
            findViewById<TextView>(R.id.usernameErrorText).visibility =
                View.GONE// If it is null it has not been checked
            return
        }
        hasUsernameError = !usernameResult.valid()
        if (!usernameResult.valid()) {
            findViewById<TextView>(R.id.usernameErrorText).visibility = View.VISIBLE
            findViewById<TextView>(R.id.usernameErrorText).text = usernameResult.message()
        } else {
            findViewById<TextView>(R.id.usernameErrorText).visibility = View.GONE
            findViewById<TextView>(R.id.usernameErrorText).text = ""
        }
        refreshSaveMenuItem()
    }

    /**
     * Overwrites the form with the given user's data and enables editing only for a non-null,
     * non-anonymous user.
     */
    private fun bindUser(user: AuthenticatedSocialUser?) {
        findViewById<EditText>(R.id.usernameText).setText(user?.displayName ?: "")
        findViewById<EditText>(R.id.userDescription).setText(user?.userDescription ?: "")
        // Discards any picked but unsaved picture, so the badge falls back to the user's own
        // image.
        setPreviewBitmap(null)

        user?.let {
            findViewById<UserBadgeIcon>(R.id.userBadgeIcon).showSocialUserImage(user, lifecycle)
        }
        findViewById<TextView>(R.id.usernameErrorText).visibility = View.GONE
        findViewById<TextView>(R.id.usernameErrorText).text = ""

        val isValid = user != null && !user.isAnonymous()
        findViewById<EditText>(R.id.usernameText).isEnabled = isValid
        findViewById<EditText>(R.id.userDescription).isEnabled = isValid
        findViewById<Button>(R.id.changeImageButton).isEnabled = isValid
        // If the menu is not created yet this has no effect, and the delete item keeps the state
        // from the menu resource.
        deleteMenuItem?.isEnabled = isValid
        findViewById<UserBadgeIcon>(R.id.userBadgeIcon).apply {
            isClickable = isValid
            isFocusable = isValid
        }
    }

    /**
     * Returns null when no user is logged in; otherwise the constructor below compares the form
     * with that user field by field.
     */
    private fun buildUserChanges(): UserChanges? {
        val user = currentUser ?: return logv(logTag, "User desired to edit is null").run { null }

        return UserChanges(
            user,
            findViewById<EditText>(R.id.usernameText).text.toString(),
            findViewById<EditText>(R.id.userDescription).text.toString(),
            previewBitmap,
        )
    }

    private fun onSaveMenuClicked() {
        saveChanges()
    }

    private fun onChangeImageButtonClicked() {
        openImagePicker()
    }

    private fun onBadgeClicked() {
        openImagePicker()
    }

    private fun onDescriptionEditorAction(): Boolean {
        hideKeyboard()
        currentFocus?.clearFocus()
        return true
    }

    /**
     * Shows loading before anything else; with no user or nothing changed the screen simply
     * closes.
     */
    private fun saveChanges() {
        logi(logTag, "User wants to save the latest profile changes.")
        showLoading(false, true, null)
        val changes: UserChanges? = buildUserChanges()
        if (changes == null || !changes.hasChanges()) {
            finish()
            return
        }
        val user = currentUser ?: run {
            finish()
            return
        }
        // Changes are applied to the user object first, then persisted with a 20,000 ms limit;
        // only a completed save closes the screen, while every failure keeps it open.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                changes.applyToUser(user)
                withTimeout(20_000) {
                    user.save()
                }
                hideLoading()
                finish() // Leave the profile editor screen
            } catch (e: InvalidUsernameChoice) {
                logi(tagOf(this), "Invalid username while saving the user: $e")
                Toast.makeText(MainApp.getAppContext(), e.result.message(), Toast.LENGTH_LONG).show()
                showUsernameCheck(e.result)
            } catch (e: TimeoutCancellationException) {
                logi(tagOf(this), "Timeout while saving user")
                Toast.makeText(
                    MainApp.getAppContext(),
                    get(R.string.we_got_some_troubles_with_your_internet_connection, this@UserProfileEditorActivity),
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                loge(tagOf(this), "Unexpected error while saving user: $e")
                Toast.makeText(
                    MainApp.getAppContext(),
                    get(R.string.an_unexpected_error_occurred, this@UserProfileEditorActivity),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // endSave and hideLoading run after success and failure alike, so the user is
                // never left in a saving state.
                user.endSave()
                hideLoading()
                // A failed save can be tried again.
                refreshSaveMenuItem()
            }
        }
    }

    /**
     * A null bitmap clears the centered image on the badge; a non-null one both shows it and marks
     * the picture as changed for UserChanges.
     */
    private fun setPreviewBitmap(bitmap: Bitmap?) {
        previewBitmap = bitmap
        bitmap?.let {
            findViewById<UserBadgeIcon>(R.id.userBadgeIcon).showBitmap(bitmap)
        } ?: run {
            findViewById<UserBadgeIcon>(R.id.userBadgeIcon).clearCenteredImage()
        }
    }

    /**
     * With pending changes a dialog offers to save, which closes only after a successful save, or
     * to dismiss, which closes without saving.
     */
    override fun onBackPressed() {
        if (buildUserChanges()?.hasChanges() == true) {
            AlertDialog.Builder(this)
                .setPositiveButton(R.string.save) { _, _ -> saveChanges() }
                .setNegativeButton(R.string.dismiss) { _, _ -> finish() }
                .setTitle(R.string.attention)
                .setMessage(R.string.unsaved_changes_text)
                .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.user_profile_editor_menu, menu)
        saveMenuItem = menu.findItem(R.id.action_save)
        deleteMenuItem = menu.findItem(R.id.action_delete)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.action_save -> {
                // Disabled at once so repeated taps cannot start parallel saves;
                // refreshSaveMenuItem re-enables it after a failed save.
                item.isEnabled = false
                onSaveMenuClicked()
                true
            }

            R.id.action_delete -> {
                showDeleteDialog()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-evaluates save enabling whenever the screen comes back to the foreground.
        refreshSaveMenuItem()
    }

    private fun openImagePicker() {
        imagePicker.start(this)
    }

    /**
     * Handles two steps: a picker result starts a 1:1 crop of the first picked image, and a
     * successful crop result loads the cropped image as the preview.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val pickedUris = imagePicker.getPickedImageUris(requestCode, resultCode, data)
        if (pickedUris != null) {
            pickedUris.firstOrNull()?.let {
                logi(logTag, "Let the user crop a new user image")
                CropImage.activity(it)
                    .setFixAspectRatio(true)
                    .setAspectRatio(1, 1)
                    .setActivityTitle(get(R.string.crop_image_activity_title, this))
                    .start(this)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            logi(logTag, "Set a new user image after cropping")
            val uri = CropImage.getActivityResult(data).getUri()
            loadNewUserImage(uri)
        }
    }

    /**
     * The old preview is cleared first so it is not shown while the new image decodes; the loaded
     * bitmap then counts as a change, hence the refresh.
     */
    private fun loadNewUserImage(uri: Uri) {
        setPreviewBitmap(null)
        lifecycleScope.launch {
            val bitmap = UriBitmapSource(uri).resolve()
            setPreviewBitmap(bitmap)

            refreshSaveMenuItem()
        }
    }

    /**
     * Deletion requires typing the localized yes word, compared in lowercase with the default
     * locale, so case does not matter.
     */
    private fun showDeleteDialog() {
        logi(logTag, "User wants to delete the profile")
        val user = currentUser ?: return
        if (user.isAnonymous()) {
            logi(logTag, "Cannot delete anonymous user")
            return
        }

        val textToWrite = getString(R.string.yes)
        val builder =
            androidx.appcompat.app.AlertDialog.Builder(
                this,
                R.style.AppTheme_AlertDialog
            )

        val textField = EditText(this)
        textField.hint = getString(R.string.delete_text_field_hint, textToWrite)
        textField.inputType = InputType.TYPE_CLASS_TEXT
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Margins
        params.topMargin = container.resources.getDimensionPixelSize(R.dimen.margin_medium)
        params.rightMargin = container.resources.getDimensionPixelSize(R.dimen.margin_medium)
        params.leftMargin = container.resources.getDimensionPixelSize(R.dimen.margin_medium)
        container.addView(textField, params)
        builder.setView(container)

        // Rather than using the convenience method from the androidx class, we set a listener manually, to bypass dismissal by pressing the positive button
        builder.setPositiveButton(
            R.string.delete
        ) { _, _ -> /* Do nothing */ }
        builder.setNegativeButton(
            R.string.fui_cancel
        ) { _, _ ->
            logv(logTag, "The user reconsidered and so we won't delete the account.")
        }
        builder
            .setTitle(R.string.attention)
            .setMessage(getString(R.string.delete_profile_warning, textToWrite))


        val dialog = builder.create()
        dialog.show()
        // getButton only returns the button after show, and replacing its listener here stops the
        // dialog from closing on wrong input.
        val confirmBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        confirmBtn.setOnClickListener {
            val input = textField.text.toString().lowercase(Locale.getDefault())
            val required = textToWrite.lowercase(Locale.getDefault())
            if (input == required) {
                // Without internet the dialog closes with an info message and nothing is deleted.
                if (NetworkUtils.isInternetAvailable(this)) {
                    logi(tagOf(dialog), "User accepted the warning, so deletion process begins.")
                    // The dialog closes right away while deletion runs; the screen closes only if
                    // deleteAccount returns normally, since the catch returns before finish.
                    lifecycleScope.launch {
                        try {
                            showLoading(false, false, null)
                            user.deleteAccount(this@UserProfileEditorActivity)
                        } catch (e: Exception) {
                            loge(tagOf(dialog), "Error while deleting the account: $e")
                            Toast.makeText(this@UserProfileEditorActivity, R.string.an_unexpected_error_occurred, Toast.LENGTH_LONG).show()
                            return@launch
                        } finally {
                            hideLoading()
                        }
                        finish()
                    }
                    dialog.dismiss()
                } else {
                    showInfoMessage(
                        this,
                        R.string.please_try_again_later,
                        R.string.delete_profile_needs_internet_connection
                    )
                    logv(tagOf(dialog), "User accepted the warning, but missing internet connection prevents that.")
                    dialog.dismiss()
                }
            } else {
                logi(tagOf(dialog), "User hasn't entered the correct code word for deleting")
                textField.error = getString(R.string.delete_text_field_hint, textToWrite)
            }
        }
    }

    /**
     * Created lazily, on the first touch, after the activity is fully set up.
     */
    private val gestureDetectorHolder = lazy { GestureDetector(this, TapGestureListener()) }
    private val gestureDetector by gestureDetectorHolder

    /**
     * Every touch is shown to the detector first, but its result is ignored so views still receive
     * all events normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(ev: MotionEvent): Boolean {
            return onSingleTapUpImpl(ev)
        }
    }

    private fun onSingleTapUpImpl(ev: MotionEvent?): Boolean {
        // Anything that is not an up event is consumed without action; otherwise a tap outside
        // both text fields closes the keyboard.
        if (ev?.action != MotionEvent.ACTION_UP) return true

        hideKeyboardIfTappedOutside(
            ev,
            findViewById<EditText>(R.id.usernameText),
            findViewById<EditText>(R.id.userDescription)
        )

        return true
    }

    /**
     * Save is enabled only when the form differs from the user and the last username check did not
     * fail; nothing happens before the menu exists.
     */
    private fun refreshSaveMenuItem() {
        saveMenuItem?.apply {
            val changes: UserChanges? = buildUserChanges()
            isEnabled = changes?.hasChanges() == true && !hasUsernameError
        }
    }

    /**
     * @param [name] if null then username wasn't changed.
     * @param [description] if change of description. Null means no change.
     * @param [bitmap] if null then no new profile picture.
     */
    private data class UserChanges(
        private val name: String?,
        private val description: ValueHolder<String?>?,
        private val bitmap: Bitmap?,
    ) {
        /**
         * Name is compared exactly, so "Bob " against "Bob" is a change. Descriptions are trimmed
         * and blanks become null: old " Hi " against new "Hi" gives no change, while old "Hi"
         * against new "   " gives a holder of null, which clears the description.
         */
        constructor(
            oldUserData: AuthenticatedSocialUser,
            userName: String,
            description: String,
            bitmap: Bitmap?
        ):
                this(
                    name = if (oldUserData.displayName != userName) userName else null,
                    // An empty new description clears the description
                    description = description.trim().takeIf { it.isNotEmpty() }.let { newDescription ->
                        if (oldUserData.userDescription?.trim()?.takeIf { it.isNotEmpty() } != newDescription) ValueHolder.of(newDescription) else null
                    },
                    bitmap = bitmap,
                )

        /**
         * Any non-null field counts as a change, including a description holder whose value is
         * null.
         */
        fun hasChanges(): Boolean {
            return listOf(name, description, bitmap).any { it != null }
        }

        /**
         * Applies name, description and picture in that order; if one call throws, the later ones
         * are skipped and saveChanges reports the error.
         */
        suspend fun applyToUser(user: AuthenticatedSocialUser) {
            name?.let { user.setDisplayName(it) }
            description?.let { user.setUserDescription(it.value) }

            bitmap?.let {
                user.updateProfilePicture(it)
            }
        }
    }
}
