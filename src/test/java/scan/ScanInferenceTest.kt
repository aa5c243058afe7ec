package scan

import android.app.Activity
import android.content.*
import android.net.*
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import auth.*
import com.google.firebase.firestore.FirebaseFirestore
import com.moxun.tagcloudlib.view.TagCloudView
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.*
import com.quarinex.scanner.ai.siwalu.BreedKeys
import com.quarinex.scanner.history.HistoryEntry
import com.quarinex.scanner.services.ClassificationService
import input.*
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import servers.wiki.WikiServer

/** InferenceActivity with its fragment and services: the result and its other routes, failures, a new achievement. */
class ScanInferenceTest : ScanKit() {
    private fun finished(activity: Activity) = until { activity.isFinishing }

    private fun assertResultShown(entry: HistoryEntry) =
        assertEquals(entry.timestamp, started(ResultActivity::class.java)!!.getLongExtra(TS, -1))

    private fun inference(entry: HistoryEntry) =
        start(InferenceActivity::class.java, Intent(app, InferenceActivity::class.java).putExtra(TS, entry.timestamp))

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.shown(id: Int) = findViewById<View>(id).isShown

    @Test
    fun scanIsSavedClassifiedAndShown() {
        premium(true)
        val entry = cameraEntry(BLACK)
        finished(infer(entry.timestamp))
        assertResultShown(entry)
        val done = stored(entry.timestamp)!!
        assertEquals("friesian", done.result.bestGuess.breedKey)
        assertTrue(done.isBitmapCroppedAvailable && done.isBitmapHighQualityAvailable)
    }

    @Test
    fun freeUsersWaitThirteenSecondsWatchingTheTagCloud() {
        val entry = cameraEntry(BLACK)
        val inference = infer(entry.timestamp)
        until { stored(entry.timestamp)!!.hasResult() }
        val cloud = inference.findViewById<TagCloudView>(R.id.tagCloud)
        assertTrue(cloud.isShown && cloud.adapter.count > 0)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertFalse(inference.isFinishing)
        premium(true) // the rest need not be waited for in real time
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertTrue(inference.isFinishing)
        assertResultShown(entry)
    }

    @Test
    fun nothingFoundGoesBackToMainAndStartedForResultReturnsTheEntry() {
        premium(true)
        val meadow = cameraEntry(MEADOW)
        val black = cameraEntry(BLACK)
        finished(infer(meadow.timestamp))
        assertEquals(meadow.timestamp, started(MainActivity::class.java)!!.getLongExtra(EMPTY, -1))

        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        InferenceActivity.startForResult(caller, black, null, 7)
        val inference = start(InferenceActivity::class.java, shadowOf(caller).nextStartedActivityForResult.intent)
        runImageSaver()
        runClassification()
        finished(inference)
        assertEquals(Activity.RESULT_OK, shadowOf(inference).resultCode)
        assertEquals(black.timestamp, InferenceActivity.getHistoryEntryFromIntent(shadowOf(inference).resultIntent).timestamp)
    }

    @Test
    fun failedImageSavingCancelsTheScan() {
        val notAnImage = File(app.cacheDir, "notes.jpg").apply { writeText("not an image") }
        val entry = HistoryEntry(arrayOf<InputImageOrVideo>(ImageInput(Uri.fromFile(notAnImage), InputSource.CAMERA)))
        val inference = inference(entry)
        runImageSaver()
        assertTrue(inference.isFinishing)
        assertEquals(s(R.string.infView_invalid_input), ShadowToast.getTextOfLatestToast())
        assertNull(stored(entry.timestamp))
        assertNull(service(ClassificationService::class.java, "ACTION_CLASSIFY"))
    }

    @Test
    fun backAsksBeforeCancelling() {
        val entry = cameraEntry(BLACK)
        val inference = inference(entry)
        inference.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains(s(R.string.really_wanna_cancel_inference)))
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(inference.isFinishing)
        inference.onBackPressed()
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(inference.isFinishing)
        assertNull(stored(entry.timestamp))
        assertNotNull(service(ClassificationService::class.java, "ACTION_CANCEL_CLASSIFICATION"))
    }

    /** The error screen as it arrives across processes (the failure is a Serializable extra). */
    private fun errorScreen(): InferenceErrorActivity {
        val parcel = Parcel.obtain()
        started(InferenceErrorActivity::class.java)!!.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return start(InferenceErrorActivity::class.java, Intent.CREATOR.createFromParcel(parcel))
    }

    @Test
    fun serverOverloadShowsItsErrorAndTryNowScansTheSameEntry() {
        premium(true)
        server.setMode("overload")
        val entry = cameraEntry(BLACK)
        finished(infer(entry.timestamp))
        val error = errorScreen()
        assertEquals(s(R.string.too_much_homework), error.text(R.id.textViewTitle))
        assertEquals(s(R.string.we_are_currently_receiving_more_requests_please_try_again_later), error.text(R.id.textViewDescription))
        assertTrue(error.shown(R.id.tryNowButtonOne))
        assertFalse(error.shown(R.id.layoutOfflineMode))

        server.setMode("ok")
        error.click(R.id.tryNowButtonOne)
        assertTrue(error.isFinishing)
        val again = start(InferenceActivity::class.java, started(InferenceActivity::class.java))
        runClassification()
        finished(again)
        assertResultShown(entry)
    }

    @Test
    fun noConnectionOffersTheOfflineModeSettings() {
        premium(true)
        ServerSocket(0).use { System.setProperty("scanner.server.url", "http://127.0.0.1:${it.localPort}/") }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        finished(infer(cameraEntry(BLACK).timestamp))
        val error = errorScreen()
        assertEquals(s(R.string.we_got_some_troubles_with_your_internet_connection), error.text(R.id.textViewTitle))
        assertFalse(error.shown(R.id.layoutRetry))
        for (button in listOf(R.id.btn_settings_nointernet, R.id.btn_settings_androidrejection)) {
            error.click(button)
            assertNotNull(started(SettingsActivity::class.java))
        }
        error.click(R.id.retryLaterButtonOne)
        assertTrue(error.isFinishing)
    }

    /** A guest who has scanned every closed-world breed but the friesian scans one: "Catch them all" is earned. */
    @Test
    fun newAchievementShowsItsDialogAfterTheScanAndIsSaved() {
        System.setProperty("scanner.wiki.url", "http://127.0.0.1:${WikiServer.start(0).address.port}")
        val before = AuthSession.getCurrent()?.uid
        AuthService.getInstance().signOut(Robolectric.buildActivity(Activity::class.java).setup().get())
        until { AuthSession.getCurrent().let { it != null && it.uid != before } }
        val user = FirebaseFirestore.getInstance().collection("users").document(AuthSession.getCurrent()!!.uid)
        user.update("scanned", (BreedKeys.getClosedWorldBreedKeys() - "friesian").associateWith { 1L })
        assertFalse(AuthSession.getCurrent()!!.getAchievements().getAll()["scanAllClosed"]!!.isUnlocked())

        premium(true)
        finished(infer(cameraEntry(BLACK).timestamp))
        start(ResultActivity::class.java, started(ResultActivity::class.java)) // the reward waits for the next screen
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        for (text in listOf(s(R.string.reward_achievement_unlocked), s(R.string.achievement_scan_all_closed), s(R.string.reward_points_earned, 50))) {
            assertTrue(shown, shown.contains(text))
        }
        assertTrue((user.get().result.get("unlocked") as Map<*, *>).containsKey("scanAllClosed"))
    }
}
