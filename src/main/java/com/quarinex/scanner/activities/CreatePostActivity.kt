/*
 * Lets the user compose a social post from either an image handed in by the caller or a saved
 * history entry. onCreate reads the intent into image and state and starts or derives a guideline
 * verdict, then initGui wires the button, switch and breed-row flows inside lifecycleScope. Breed
 * choices are immutable State values, and every change goes through applyState, which stores the
 * value and refreshes the switch, the add-breed button and the breed row. Recognition results
 * arrive through ResultListener and breed picks through onActivityResult, and both feed
 * applyState. On posting, sendNewPost checks permission, the posting block and the guideline
 * verdict before buildNewPost turns the current choice into a DBPost and sends it.
 */
package com.quarinex.scanner.activities

import le.AdConfig
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import auth.AuthCheck
import database.AppDatabase
import base.tag
import breeds.Breed
import com.bumptech.glide.Glide
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.feedback.ResultFeedbackFalse
import com.quarinex.scanner.gui.AddedBreedsRowView
import com.quarinex.scanner.gui.NavigationSection
import com.quarinex.scanner.gui.UserBadgeIcon
import com.quarinex.scanner.history.HistoryEntry
import input.ImageInput
import input.InputSource
import com.quarinex.scanner.history.HistoryEntryIntents.parseHistoryEntryFromIntent
import com.quarinex.scanner.persisting.database.InvalidPostChoice
import com.quarinex.scanner.services.DetectorService
import pe.NetworkConstants
import imaging.UriBitmapSource
import imaging.rotate
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import df.BreedLookup
import social.DBPost
import social.PostState
import social.SocialUser
import util.Logger
import utils.RecognitionRunner
import utils.ViewTouches
import utils.checkedChanges
import utils.clicks
import utils.coroutineTag
import utils.getUriFromPath
import utils.toAppString
import utils.toLocalizedString
import utils.toReadableDateString
import kotlin.properties.Delegates

class CreatePostActivity : BaseActivityWithAds(R.layout.activity_inner_create_post) {

    companion object {
        /**
         * Key for the ImageInput passed by startForResult; loadInputFromIntent checks it first, so
         * an intent carrying both keys is treated as an image intent.
         */
        private val inputImageExtra = "com.quarinex.horsescanner.EXTRA_INPUT_IMAGE"

        /**
         * Only the entry's timestamp travels in the intent; parseHistoryEntryFromIntent later
         * resolves the entry from that extra.
         */
        private fun createHistoryEntryIntent(activity: Activity, entry: HistoryEntry): Intent {
            val intent = Intent(activity, CreatePostActivity::class.java)
            intent.putExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", entry.timestamp)
            return intent
        }

        /**
         * The ImageInput is stored as a Serializable extra and read back with getSerializableExtra
         * plus a cast.
         */
        private fun createInputImageIntent(activity: Activity, inputImage: ImageInput): Intent {
            val intent = Intent(activity, CreatePostActivity::class.java)
            intent.putExtra(inputImageExtra, inputImage)
            return intent
        }

        /**
         * Opened without a request code, so the caller gets no result; the startForResult path
         * gets RESULT_OK after a sent post, or RESULT_CANCELED when the post is discarded through
         * the dialog.
         */
        fun start(activity: Activity, historyEntry: HistoryEntry) {
            activity.startActivity(createHistoryEntryIntent(activity, historyEntry))
        }

        fun startForResult(activity: Activity, inputImage: ImageInput, requestCode: Int) {
            activity.startActivityForResult(createInputImageIntent(activity, inputImage), requestCode)
        }
    }

    override val outerLayoutResId: Int = R.layout.activity_outer_base_rd2020
    override var themeStyle: Int? = R.style.AppThemeColorFlavor1

    var isSearchEnabled: Boolean = true

    /**
     * Resolved from the application on every access rather than cached.
     */
    private val historyService: AppDatabase
        get() = MainApp.getApp().database

    /**
     * Re-read from the database on each access; sendNewPost reads it several times.
     */
    private val currentUser: SocialUser?
        get() = historyService.currentLoggedinUser()

    /**
     * The observer reacts only to Rejected, showing the violation text and disabling the post
     * button; a later move to Accepted does not re-enable them.
     */
    private var imageHasValidGuidelineContent: GuidelineValidationState by Delegates.observable<GuidelineValidationState>(
        GuidelineValidationState.Idle
    ) { _, _, newValue ->
        if (newValue is GuidelineValidationState.Rejected) {
            findViewById<TextView>(R.id.guidelineViolationText).apply {
                visibility = View.VISIBLE
                setText(R.string.image_violating_our_guidelines)
            }
            findViewById<Button>(R.id.userPostButton).isEnabled = false
        }
    }

    /**
     * Guideline verdict that sendNewPost awaits. Idle throws when awaited, so await is only valid
     * after loadInputFromIntent has replaced it: image intents set InProcess, history intents set
     * Accepted or Rejected directly.
     */
    private interface GuidelineValidationState {
        /** Not currently validating the picture. */
        object Idle : GuidelineValidationState {
            override suspend fun await(): Boolean {
                throw IllegalStateException("Should not be awaited from")
            }
        }
        object Rejected : GuidelineValidationState {
            override suspend fun await(): Boolean {
                return false
            }
        }
        object Accepted : GuidelineValidationState {
            override suspend fun await(): Boolean {
                return true
            }
        }
        /**
         * Wraps the running detector job; await suspends until the job finishes, and the job also
         * writes the final Accepted or Rejected itself.
         */
        data class InProcess(val validationJob: Deferred<Boolean>) : GuidelineValidationState {
            override suspend fun await(): Boolean {
                return validationJob.await()
            }
        }

        suspend fun await(): Boolean
    }

    /**
     * state is the current choice; initialState is the snapshot that hasUnsavedContent compares
     * against and that buildNewPost uses to tell whether a history entry was there from the start.
     * Both begin as the same empty Unset value, and history intents replace both.
     */
    private var state: State = State(ChosenBreeds.Unset(emptyList()))
    private var initialState: State = state

    /**
     * Being a data class, equality compares chosenBreeds and the flag, which hasUnsavedContent
     * relies on. When the flag is not given, it defaults to chosenBreeds.canRecognize().
     */
    private data class State(
        val chosenBreeds: ChosenBreeds,
        val automaticRecognitionActivated: Boolean = chosenBreeds.canRecognize()
    ) {
        /**
         * Despite its name, this reports whether another breed may be added; applyState uses it to
         * enable the add-breed button.
         */
        fun canRecognizeAutomatically(): Boolean = chosenBreeds.canAddBreed()

        /**
         * Passing through a set means an already chosen breed is not added twice, and earlier
         * picks keep their order. The recognition flag is recomputed from the new choice instead
         * of being copied.
         */
        fun withBreed(breed: String): State {
            val newList = this.chosenBreeds.breeds().toMutableSet()
            newList.add(breed)
            val newChosenBreeds = this.chosenBreeds.withBreeds(newList.toList())
            return copy(
                chosenBreeds = newChosenBreeds,
                automaticRecognitionActivated = newChosenBreeds.canRecognize()
            )
        }
    }

    /**
     * Set only by loadInputFromIntent; initGui and the posting code read it afterwards in the same
     * launched coroutine.
     */
    private lateinit var image: ImageInput

    /**
     * Lazy, so the detector is built on the first touch event after the activity exists.
     */
    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(this, GestureListener(this))
    }

    private class GestureListener(private val activity: CreatePostActivity) : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(ev: MotionEvent): Boolean {
            handleTap(ev)
            return true
        }

        // Passes taps on to the post bar handling
        private fun handleTap(event: MotionEvent?) {
            if (event == null) return
            if (event.action == MotionEvent.ACTION_UP) { // Only handle taps
                ViewTouches.dispatch(activity, event, activity.findViewById<View>(R.id.postBar))
            }
        }
    }

    /**
     * Forced in onCreate through recognitionRunner.onCreate, so it exists before any saved state
     * is handed to it; its outcomes come back through ResultListener.
     */
    private val recognitionRunner: RecognitionRunner by lazy {
        RecognitionRunner(ResultListener(), this, NavigationSection.SOCIAL_FEED)
    }

    private inner class ResultListener : RecognitionRunner.Listener {
        /**
         * Back navigation, disabled by startRecognition, is re-enabled first. A non-null entry
         * replaces the choice via withEntry inside a fresh State, so the flag is recomputed; a
         * null entry keeps the state but still calls applyState so the switch the user turned on
         * is reset.
         */
        override fun onSuccess(entry: HistoryEntry?) {
            enableBackNavigation()
            if (entry != null) {
                Logger.info(this@CreatePostActivity.tag, "Got a successfully classified history entry for a new post")
                applyState(State(state.chosenBreeds.withEntry(entry)))
            } else {
                Logger.info(this@CreatePostActivity.tag, "Classify history entry for a new post wasn't successful")
                Toast.makeText(this@CreatePostActivity, R.string.i_just_cant_find_whatever, Toast.LENGTH_SHORT).show()
                applyState(state)
            }
        }

        /**
         * As with a null entry, re-applying the unchanged state resets the switch to the stored
         * flag.
         */
        override fun onError(error: Throwable) {
            Logger.logException(error)
            Logger.warn(this@CreatePostActivity.tag, "Error while running inference for a post: $error")
            enableBackNavigation()
            applyState(state)
            Toast.makeText(this@CreatePostActivity, R.string.an_unexpected_error_occurred, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The single place that both stores a state and refreshes the views. Assigning state directly
     * skips the refresh, which is why initGui calls applyState(state) after loadInputFromIntent
     * has set it.
     */
    private fun applyState(newState: State) {
        this@CreatePostActivity.state = newState
        findViewById<SwitchCompat>(R.id.automaticRecognitionSwitch).apply {
            isChecked = newState.automaticRecognitionActivated
            isEnabled = newState.chosenBreeds.isRecognitionToggleable()
        }
        findViewById<LinearLayout>(R.id.btnAddBreed).apply {
            isEnabled = newState.canRecognizeAutomatically()
        }
        findViewById<AddedBreedsRowView>(R.id.addedBreeds).apply {
            setBreedKeys(newState.chosenBreeds.breeds())
            // breeds is read back from the row after setBreedKeys, so visibility follows what the
            // row actually holds; an empty row is hidden.
            visibility = if (breeds.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Produces one of two shapes: Unset, Pending, Unrecognized and Breeds upload the cropped image
     * tagged with the chosen breed keys, while Entry posts the history entry itself. The
     * description is trimmed, and blank text becomes null.
     */
    private suspend fun buildNewPost(): DBPost {
        val chosenBreeds = state.chosenBreeds
        val description = findViewById<EditText>(R.id.userPostText).text.toString().trim().ifEmpty { null }
        return when (chosenBreeds) {
            is ChosenBreeds.Unset,
            is ChosenBreeds.Pending,
            is ChosenBreeds.Unrecognized -> {
                // The bitmap is decoded from the square-image URI, then rotated on the IO
                // dispatcher with that same URI passed along.
                val bitmap = UriBitmapSource(this@CreatePostActivity.image.bestUriForSquareImage).resolve()
                val rotatedImage = withContext(Dispatchers.IO) {
                    rotate(bitmap, image.bestUriForSquareImage, true)
                }
                DBPost.Entry(description, null, DBPost.Entry.Image(rotatedImage, chosenBreeds.breeds().toSet()))
            }
            is ChosenBreeds.Entry -> {
                val entry = chosenBreeds.entry
                val initialEntry = (initialState.chosenBreeds as? ChosenBreeds.Entry)?.entry
                // Syncs only entries that were not there at start. Example: opened from entry T
                // and unchanged, nothing is synced; recognition yields an entry with a different
                // timestamp, so it is copied to remote before posting.
                if (!(initialEntry != null && entry.timestamp == initialEntry.timestamp)) {
                    Logger.info(tag, "Syncing history entry ${entry.timestamp} to remote as it was freshly created for the post")
                    historyService.historyEntrySyncer.copyLocalToRemoteAsync(true, false, listOf(entry.timestampAsString))
                    Logger.info(tag, "Syncing of ${entry.timestamp} finished")
                }
                DBPost.FromHistoryEntry(description, null, entry)
            }
            is ChosenBreeds.Breeds -> {
                // With breeds picked by hand, the feedback dialog is shown for the entry, the
                // entry is persisted and a sync is queued; an empty list skips all three. Either
                // way, the post is built from the image and breed keys, not from the entry.
                if (chosenBreeds.breeds().isNotEmpty()) {
                    val entry = chosenBreeds.entry
                    ResultFeedbackFalse(
                        entry,
                        chosenBreeds.breeds().map { BreedLookup.find(it) },
                        true,
                        true
                    ).show(this@CreatePostActivity)
                    entry.persist()
                    Logger.info(tag, "Add syncing job for history entry ${entry.timestamp} to remote as it got feedback")
                    historyService.historyEntrySyncer.copyLocalToRemoteAsync(true, false, listOf(entry.timestampAsString))
                    Logger.info(tag, "Syncing of ${entry.timestamp} enqueued")
                }

                val bitmap = UriBitmapSource(this@CreatePostActivity.image.bestUriForSquareImage).resolve()
                val rotatedImage = withContext(Dispatchers.IO) {
                    rotate(bitmap, image.bestUriForSquareImage, true)
                }
                DBPost.Entry(description, null, DBPost.Entry.Image(rotatedImage, chosenBreeds.breeds().toSet()))
            }
        }
    }

    /**
     * Example: open-world confidences 0.3 and 0.15 sum to 0.45, giving Accepted; 0.3 and 0.3 sum
     * to 0.6, giving Rejected. A missing result or recognitions list yields null and so Rejected,
     * while an empty list sums to 0 and is Accepted.
     */
    private fun validateFromHistory(historyEntry: HistoryEntry) {
        // Accept the image only if the open-world classes got at most half of the confidence
        val openWorldConfidence = historyEntry.result?.recognitions
            ?.filter { it.isOpenWorldClass }
            ?.sumOf { it.confidence }

        imageHasValidGuidelineContent =
            if (openWorldConfidence != null && openWorldConfidence <= 0.5) {
                GuidelineValidationState.Accepted
            } else {
                GuidelineValidationState.Rejected
            }
    }

    /**
     * Videos throw before any job starts. The detector runs as an async job in lifecycleScope and
     * writes its own verdict. Only IllegalStateException is turned into a rejection; other
     * exception types are not caught here.
     */
    private fun startImageValidation() {
        if (image.isVideo) {
            throw NotImplementedError("Videos are not supported in posts yet")
        }
        val uri = image.bestUriForSquareImage
        val validationJob = lifecycleScope.async {
            try {
                val valid = DetectorService.detect(this@CreatePostActivity, uri)
                imageHasValidGuidelineContent =
                    if (valid) {
                        GuidelineValidationState.Accepted
                    } else {
                        GuidelineValidationState.Rejected
                    }
                valid
            } catch (e: IllegalStateException) {
                Logger.logException(coroutineTag, e)
                imageHasValidGuidelineContent = GuidelineValidationState.Rejected
                false
            }
        }
        imageHasValidGuidelineContent = GuidelineValidationState.InProcess(validationJob)
    }

    /**
     * Whether leaving the screen would lose something: a changed breed choice, some text,
     * or an image that was taken with the camera.
     */
    private fun hasUnsavedContent(): Boolean {
        if (initialState == state) {
            val userInput = findViewById<EditText>(R.id.userPostText).text
            if (userInput.trim().isEmpty() && image.source != InputSource.CAMERA) {
                return false
            }
        }
        return true
    }

    /**
     * An image intent leaves state Unset and starts the detector. A history intent builds the
     * image from the entry's cropped bitmap path, falls back to GALLERY as the source, sets both
     * states and derives the verdict from the stored recognitions without running the detector.
     */
    private fun loadInputFromIntent() {
        if (intent.hasExtra(inputImageExtra)) {
            image = intent.getSerializableExtra(inputImageExtra) as ImageInput
            startImageValidation()
        } else if (intent.hasExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP")) {
            val historyEntry = parseHistoryEntryFromIntent(intent)
            val uri = getUriFromPath(historyEntry.bitmapCroppedPath)
            image = ImageInput(uri, historyEntry.representingInputImageOrVideo?.source ?: InputSource.GALLERY)
            initialState = State(ChosenBreeds.fromHistoryEntry(historyEntry))
            state = initialState
            validateFromHistory(historyEntry)
        }
    }

    /**
     * The order is permission check, block lookup, guideline verdict, building, then sending. It
     * returns true only when sending finished without an exception. The finally block re-enables
     * back navigation on every exit inside the try, including the early returns.
     */
    private suspend fun sendNewPost(): Boolean {
        if (!AuthCheck.canPost(this, currentUser?.owning())) return false
        try {
            disableBackNavigation(false, true, null)
            // The lookup is capped at MAX_DOWNLOAD_TIME_IN_MS. A timeout or a missing user gives
            // null, which is not Blocked, so posting continues.
            val postState = withContext(Dispatchers.IO) {
                withTimeoutOrNull(NetworkConstants.MAX_DOWNLOAD_TIME_IN_MS.toLong()) {
                    currentUser?.owning()?.loadPostState()
                }
            }
            if (postState is PostState.Blocked) {
                Logger.info(tag, "User ${currentUser?.id} posted too much and was blocked until ${postState.until}")
                showToast(
                    R.string.post_to_wait_description_with_date.toLocalizedString(
                        this,
                        postState.until.toReadableDateString()
                    )
                )
                enableBackNavigation()
                return false
            }
            // May suspend until the detector finishes, with back navigation still disabled.
            if (!imageHasValidGuidelineContent.await()) {
                Logger.info(tag, "User tried to send an image that certainly violates our guidelines")
                showErrorToast(R.string.image_violating_our_guidelines)
                return false
            }
            val post = buildNewPost()
            return try {
                // The bitmap is recycled inside the timeout once sending returns, and cleanUp runs
                // after that. If sendNewPost throws, neither step runs; a timeout surfaces as the
                // TimeoutCancellationException caught below.
                withContext(Dispatchers.IO) {
                    withTimeout(NetworkConstants.MAX_DOWNLOAD_TIME_IN_MS.toLong()) {
                        historyService.sendNewPost(post)
                        post.bitmap.recycle()
                    }
                    post.cleanUp()
                }
                true
            } catch (e: TimeoutCancellationException) {
                Logger.info(tag, "Timeout while sending new post")
                showErrorToast(R.string.we_got_some_troubles_with_your_internet_connection)
                false
            } catch (e: InvalidPostChoice) {
                Logger.info(tag, "User send a invalid post: ${e.result}")
                // Shows the server-side message from the failed result, falling back to the
                // generic error text when it is null.
                showToast(
                    e.result.message ?: R.string.an_unexpected_error_occurred.toLocalizedString(this@CreatePostActivity)
                )
                false
            } catch (e: Exception) {
                Logger.logException(tag, e)
                showErrorToast(R.string.an_unexpected_error_occurred)
                false
            }
        } finally {
            enableBackNavigation()
        }
    }

    private fun startRecognition() {
        // Stays disabled until one of ResultListener's callbacks re-enables it.
        disableBackNavigation()
        lifecycleScope.launch {
            recognitionRunner.run(image)
        }
    }

    override fun getStyledTitle(): SpannableString {
        val text = R.string.create_post_title.toAppString()
        return SpannableString(text).apply {
            // The span covers the whole text, from 0 to its length, so the entire title is bold.
            setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // Lets the gesture detector see every touch, including those on child views
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector only observes the event; its return value is ignored, and normal dispatch
        // always follows.
        gestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results without data are dropped before anyone sees them. The recognition runner gets
        // the first chance, and when it claims the result, breed parsing is skipped.
        if (data == null) return
        if (recognitionRunner.onActivityResult(requestCode, resultCode, data)) return

        BreedSelectionActivity.parseSelectedBreed(requestCode, resultCode, data)?.let {
            // A picked breed is merged through withBreed, so duplicates are ignored.
            applyState(state.withBreed(it))
        }
    }

    override fun onBackPressed() {
        // The positive button marks the result as cancelled and goes through superOnBackPressed to
        // leave without repeating this check; the negative button only closes the dialog.
        if (hasUnsavedContent()) {
            val activity = this
            AlertDialog.Builder(this).apply {
                setPositiveButton(R.string.discard_post) { _, _ ->
                    activity.setResult(Activity.RESULT_CANCELED)
                    activity.superOnBackPressed()
                }
                setNegativeButton(R.string.text_button_cancel) { _, _ ->
                    // Ignore and close the dialog!
                }
                setTitle(R.string.attention)
                setMessage(R.string.create_post_lose_warning)
                show()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before the launch, so the runner has its restored state before any recognition
        // can start.
        recognitionRunner.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // Must run before initGui, which reads image and the state set here.
            loadInputFromIntent()
            initGui()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        recognitionRunner.onSaveInstanceState(outState)
    }

    private suspend fun initGui() {
        // The flows are launched into this scope, and coroutineScope waits for its children, so
        // initGui stays suspended while the collectors run until lifecycleScope is cancelled.
        coroutineScope {
            Glide.with(this@CreatePostActivity)
                .load(image.bestUriForSquareImage)
                .into(findViewById<ImageView>(R.id.inputImage))
            val currentUser = currentUser
            currentUser?.let {
                val userBadge = findViewById<UserBadgeIcon>(R.id.userBadge)
                userBadge.showSocialUserImage(it, lifecycle)
            }
            findViewById<EditText>(R.id.userPostText).apply {
                // Keep the surrounding scroll view from taking over the text field's touches
                setOnTouchListener { _, _ ->
                    findViewById<ScrollView>(R.id.scrollView)
                        .requestDisallowInterceptTouchEvent(true)
                    false
                }
            }
            // After a successful send, RESULT_OK is set and the screen closes; on failure it stays
            // open with the toast already shown.
            findViewById<Button>(R.id.userPostButton).clicks().onEach {
                if (sendNewPost()) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }.launchIn(this)
            findViewById<LinearLayout>(R.id.btnAddBreed).clicks().onEach {
                openBreedSelection()
            }.launchIn(this)
            // Unset turned on starts recognition. Entry turned off only clears the flag and keeps
            // the entry. Breeds turned on rebuilds the choice from its entry. Pending and
            // Unrecognized re-apply the state, which snaps the switch back. All other combinations
            // change nothing.
            findViewById<SwitchCompat>(R.id.automaticRecognitionSwitch).checkedChanges().onEach { checked ->
                when (val chosenBreeds = state.chosenBreeds) {
                    is ChosenBreeds.Unset -> {
                        if (checked) {
                            startRecognition()
                        }
                    }
                    is ChosenBreeds.Entry -> {
                        if (!checked) {
                            applyState(state.copy(automaticRecognitionActivated = false))
                        }
                    }
                    is ChosenBreeds.Breeds -> {
                        if (checked) {
                            applyState(State(chosenBreeds.withEntry(chosenBreeds.entry)))
                        }
                    }
                    is ChosenBreeds.Pending,
                    is ChosenBreeds.Unrecognized -> applyState(state)
                }
            }.launchIn(this)

            // Pushes the state set by loadInputFromIntent into the views, after the listeners are
            // registered.
            applyState(state)

            findViewById<AddedBreedsRowView>(R.id.addedBreeds).listener = BreedListener(this@CreatePostActivity)
        }
    }

    /**
     * Rebuilds State from the keys the row holds at callback time, and the fresh State recomputes
     * the recognition flag. Since confirmRemoval returns true, removal never asks the user.
     */
    private class BreedListener(private val activity: CreatePostActivity) : AddedBreedsRowView.BreedListener {
        override fun onBreedRemoved(breed: Breed) {
            val current = activity.state
            val breeds = activity.findViewById<AddedBreedsRowView>(R.id.addedBreeds).breeds.map { it.key() }
            activity.applyState(
                State(
                    chosenBreeds = current.chosenBreeds.withBreeds(breeds)
                )
            )
        }

        override fun confirmRemoval(breed: Breed): Boolean = true
    }

    private fun showErrorToast(stringRes: Int) {
        // Uses the application context, so the toast is not tied to this activity, while the text
        // is still localized through this activity.
        Toast.makeText(MainApp.getAppContext(), stringRes.toLocalizedString(this), Toast.LENGTH_LONG).show()
    }

    private fun showToast(text: String) {
        Toast.makeText(MainApp.getAppContext(), text, Toast.LENGTH_LONG).show()
    }

    private fun openBreedSelection() {
        BreedSelectionActivity.startForResult(this)
    }

    /**
     * Supplies the ad setup that BaseActivityWithAds asks this screen for.
     */
    override fun createAdController(): AdConfig {
        return AdConfig(this, "ca-app-pub-0000000000000000/0000000000")
    }

    /**
     * Lets the dialog's button reach the base back behavior without running this class's
     * unsaved-content check again.
     */
    private fun superOnBackPressed() {
        super.onBackPressed()
    }

}
