/*
 * Tests CreatePostActivity. A guest has to sign in and accept the guidelines before a post is
 * sent; the text is trimmed; and five posts in a day block further ones, with a toast giving the
 * end date. Breeds can be added by hand, removed, or taken from a recognition that runs through
 * InferenceActivity and returns the entry's timestamp; a hand-picked breed turns the recognition
 * off. Pictures without a horse, or scans where other classes score higher, disable posting. The
 * back button asks before typed text or a camera photo is lost, and is blocked while a recognition
 * runs.
 */
package socialfeed

import profiles.*
import android.app.Activity.*
import android.content.DialogInterface.*
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import adapters.BreedListAdapter
import androidx.appcompat.widget.SwitchCompat
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.*
import com.quarinex.scanner.ai.siwalu.*
import com.quarinex.scanner.gui.*
import com.quarinex.scanner.history.HistoryEntry
import input.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import scan.ScanKit
import scan.URL_KEY
import social.PostState
import utils.toReadableDateString

class CreatePostTest : SocialScreens() {
    /** As the feed opens it for a cropped picture, after the object check. */
    private fun open(horse: Boolean = true, source: InputSource = InputSource.GALLERY): CreatePostActivity {
        val from = host()
        // The original and the cropped URI point at the same kind of picture, a horse or not, and
        // the screen is started for result from the host.
        CreatePostActivity.startForResult(from, ImageInput(pictureFile(horse), source).apply { setCroppedUri(pictureFile(horse)) }, 545)
        // The detector runs after the screen opens, so that the object check has finished before
        // the test goes on.
        return open(CreatePostActivity::class.java, shadowOf(from).nextStartedActivityForResult.intent).also { runDetector() }
    }

    /** A stored scan; the [timestamp] of an existing one replaces it. */
    private fun entry(vararg found: Pair<String, Double>, timestamp: Long = System.currentTimeMillis()) = HistoryEntry(picture(true), picture(true),
        ClassificationResult2(found.map { ClassificationRecognition(it.first, it.second) }), true, true, null, null, null, null, false, timestamp)

    private fun CreatePostActivity.post() = root.click(R.id.userPostButton)
    private fun CreatePostActivity.breeds() = findViewById<AddedBreedsRowView>(R.id.addedBreeds).breeds.map { it.key }
    private fun CreatePostActivity.switch() = findViewById<SwitchCompat>(R.id.automaticRecognitionSwitch)
    /**
     * Rejection means the guideline text is shown and the post button is disabled.
     */
    private fun CreatePostActivity.rejected() = root.shown(R.id.guidelineViolationText) && !findViewById<android.widget.Button>(R.id.userPostButton).isEnabled
    /** Picks the breed on the breed selection screen that the add button opens. */
    private fun CreatePostActivity.addBreed(key: String) {
        root.click(R.id.btnAddBreed)
        val choose = shadowOf(this).nextStartedActivityForResult
        val selection = open(BreedSelectionActivity::class.java, choose.intent)
        val rows = selection.findViewById<ListView>(R.id.breedList)
        // Finds the index of the row whose BreedItem has this key; rows that are not BreedItems
        // are skipped, and first() throws if no row matches.
        rows.performItemClick(null, (0 until rows.adapter.count).first { (rows.adapter.getItem(it) as? BreedListAdapter.BreedItem)?.breed?.key == key }, 0)
        // Hands the selection screen's result to the post screen as the answer to its request.
        shadowOf(this).receiveResult(choose.intent, shadowOf(selection).resultCode, shadowOf(selection).resultIntent)
    }

    /** Turns the recognition on: the picture becomes a scan for the inference screen that this starts. */
    private fun CreatePostActivity.recognise(): Intent {
        // Checking the switch starts the inference screen for result; the wait covers the work
        // done before that.
        switch().isChecked = true
        until { shadowOf(this).peekNextStartedActivityForResult() != null }
        return shadowOf(this).nextStartedActivityForResult.intent
    }
    /**
     * Accepts the dialog shown after posting and waits until the screen finishes.
     */
    private fun sent(screen: CreatePostActivity) { acceptDialog(); until { screen.isFinishing } }
    /**
     * The first post that db.postsOf returns for me, or null when there is none.
     */
    private fun newest() = blocking { db.postsOf(me.id, null, 1) }.firstOrNull()

    @Test
    fun postAsksForSignInAndGuidelinesThenSendsUntilTheDailyLimit() {
        signIn(null)
        val screen = open()
        // The spaces around the text are cut off, as the stored post below shows.
        screen.findViewById<EditText>(R.id.userPostText).setText("  My first horse  ")
        screen.post()
        // A guest's first post press leads to sign-in.
        completeSignIn(screen) // a guest signs in first
        screen.post()
        until { dialog().isShowing }
        press(BUTTON_NEGATIVE) // guidelines not accepted: nothing is sent
        assertNull(newest())
        screen.post()
        sent(screen)
        assertEquals(RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("My first horse", newest()!!.text)
        // A picture without a horse is rejected, and the screen stays open.
        assertFalse(open(horse = false).let { until { it.rejected() }; it.isFinishing }) // no horse: no post button

        repeat(4) { post(me, "Post $it") } // five today: blocked for a day
        // The sixth post today has to be refused.
        open().post()
        val blocked = blocking { me.loadPostState() } as PostState.Blocked
        // The toast's date is formatted from the blocked state's end time.
        until { ShadowToast.getTextOfLatestToast() == str(R.string.post_to_wait_description_with_date, blocked.until.toReadableDateString()) }
        // "Post 3" is the last of the four posts made directly, so the refused post was not
        // stored.
        assertEquals("Post 3", newest()!!.text)
    }

    @Test
    fun breedsAreAddedRemovedAndRecognised() {
        signIn(name("di"))
        val screen = open()
        screen.addBreed("friesian")
        screen.addBreed("arabian")
        until { views(screen.root, BreedItemView::class.java).size == 2 }
        // Tapping a breed item removes that breed.
        views(screen.root, BreedItemView::class.java).first { it.breed!!.key == "friesian" }.performClick() // removes it
        assertEquals(listOf("arabian"), screen.breeds())

        val inference = screen.recognise()
        // The key spelled out is the same as ScanKit's TS.
        val timestamp = inference.getLongExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", -1)
        // Stores a scan with this timestamp and a thoroughbred result, replacing the entry the
        // recognition made, before the result comes back.
        entry("thoroughbred" to 0.9, timestamp = timestamp)
        shadowOf(screen).receiveResult(inference, RESULT_OK, Intent().putExtra("inference_result", timestamp))
        // Returning the timestamp puts the recognised breed in place and leaves the switch on.
        assertEquals(listOf("thoroughbred") to true, screen.breeds() to screen.switch().isChecked)
        screen.addBreed("arabian") // the user's choice replaces the recognition
        // A hand-picked breed is added to the list and turns the switch off.
        assertEquals(listOf("thoroughbred", "arabian") to false, screen.breeds() to screen.switch().isChecked)
        screen.switch().isChecked = true // back to the recognition
        // Turning the switch back on puts the recognised breed back in place of the list.
        until { screen.breeds() == listOf("thoroughbred") }

        screen.post()
        sent(screen)
        assertEquals(listOf("thoroughbred"), newest()!!.breeds)
    }

    @Test
    fun aScanIsPostedWithItsBreedUnlessOtherThingsDominate() {
        signIn(name("eve"))
        val from = host()
        val entry = entry("friesian" to 0.8, "dog" to 0.1) // open-world share 0.1: a horse
        CreatePostActivity.start(from, entry)
        val screen = open(CreatePostActivity::class.java, next(from))
        // A scan opens with its top breed already added and the recognition switch on.
        until { screen.breeds() == listOf("friesian") && screen.switch().isChecked }
        screen.post()
        sent(screen)
        assertEquals(listOf("friesian"), newest()!!.breeds)

        // Here "dog" scores higher than the breed, so the screen rejects the picture.
        CreatePostActivity.start(from, entry("dog" to 0.6, "friesian" to 0.4))
        open(CreatePostActivity::class.java, next(from)).let { dog -> until { dog.rejected() } }
    }

    @Test
    fun theScansOwnBreedChosenByHandIsPostedWithoutFeedback() {
        signIn(name("gil"))
        val from = host()
        val entry = entry("friesian" to 0.9)
        CreatePostActivity.start(from, entry)
        val screen = open(CreatePostActivity::class.java, next(from))
        until { screen.breeds() == listOf("friesian") }
        // Picking by hand the breed the scan already found changes nothing.
        screen.addBreed("friesian")
        screen.post()
        sent(screen)
        assertEquals(listOf("friesian"), newest()!!.breeds)
        assertNull(ScanKit.stored(entry.timestamp)!!.resultFeedback) // no "the result is wrong"
    }

    @Test
    fun backLeavesAfterACancelledOrAFailedRecognition() {
        signIn(name("hal"))
        // The server URL is set here and the mode is switched to "error", so the classification
        // fails; the mode goes back to "ok" at the end.
        System.setProperty(URL_KEY, ScanKit.server.url)
        ScanKit.server.setMode("error")
        // The first round lets the classification fail; the second cancels it from the inference
        // screen.
        for (fails in listOf(true, false)) {
            val screen = open()
            val request = screen.recognise()
            val inference = open(InferenceActivity::class.java, request)
            screen.onBackPressed() // blocked while the recognition runs
            assertFalse(screen.isFinishing)
            if (fails) {
                ScanKit.runImageSaver()
                ScanKit.runClassification()
                until { inference.isFinishing }
                // A failed classification starts InferenceErrorActivity from the inference screen.
                assertTrue(generateSequence { shadowOf(inference).nextStartedActivity }.any { it.component!!.className == InferenceErrorActivity::class.java.name })
            } else {
                inference.onBackPressed()
                (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(BUTTON_POSITIVE).performClick() // "Yes"
                until { inference.isFinishing }
            }
            // Once the inference screen's result, from either path, is handed back, back is no
            // longer blocked.
            shadowOf(screen).receiveResult(request, shadowOf(inference).resultCode, shadowOf(inference).resultIntent)
            screen.onBackPressed()
            assertTrue(screen.isFinishing)
        }
        ScanKit.server.setMode("ok")
    }

    @Test
    fun backAsksWhenTextOrACameraPhotoWouldBeLost() {
        signIn(name("fi"))
        // With no text and a gallery picture, back leaves at once.
        assertTrue(open().apply { onBackPressed() }.isFinishing)
        val typed = open()
        typed.findViewById<EditText>(R.id.userPostText).setText("Half a sentence")
        typed.onBackPressed()
        assertEquals(str(R.string.create_post_lose_warning), shadowOf(dialog()).message)
        // Choosing the negative button keeps the screen open.
        press(BUTTON_NEGATIVE)
        assertFalse(typed.isFinishing)
        typed.onBackPressed()
        accept() // discard
        // Discarding finishes the screen with RESULT_CANCELED.
        assertTrue(typed.isFinishing && shadowOf(typed).resultCode == RESULT_CANCELED)
        // A camera photo has no other copy, so back asks even without text.
        open(source = InputSource.CAMERA).onBackPressed()
        assertTrue(dialog().isShowing)
    }
}
