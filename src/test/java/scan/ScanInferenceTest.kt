/*
 * Tests of the scan flow through InferenceActivity and its services, built on helpers from
 * ScanKit. Each test builds an entry, starts inference with infer, and lets the image saver and
 * classifier run, some by explicit runImageSaver and runClassification calls. It then checks where
 * the flow ends: the result screen, the main screen for an empty scan, a result for a caller, or
 * the error screen. Server behaviour is steered by server.setMode or by pointing URL_KEY at a
 * socket the test controls. premium(true) is set in most tests; the first uses it to end the
 * free-user wait.
 */
package scan

import android.app.*
import android.graphics.*
import android.content.*
import android.net.*
import android.os.*
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import auth.*
import com.google.firebase.firestore.*
import com.moxun.tagcloudlib.view.*
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.*
import com.quarinex.scanner.ai.siwalu.*
import com.quarinex.scanner.camera.device.*
import com.quarinex.scanner.history.*
import com.quarinex.scanner.services.*
import input.*
import modelfiles.*
import java.io.*
import java.net.*
import java.util.concurrent.*
import org.junit.*
import org.junit.Assert.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.*
import servers.wiki.*

/** InferenceActivity, its fragment and services. */
class ScanInferenceTest : ScanKit() {
    // Polls with until for the activity to finish.
    private fun finished(activity: Activity) = until { activity.isFinishing }

    // The started ResultActivity intent must carry the entry's timestamp; -1 as default makes a
    // missing extra fail the comparison.
    private fun assertResultShown(entry: HistoryEntry) =
        assertEquals(entry.timestamp, started(ResultActivity::class.java)!!.getLongExtra(TS, -1))

    /** The result screen the scan opened, its reward dialog (if any) closed with OK. */
    private fun resultScreen(entry: HistoryEntry) = start(ResultActivity::class.java, started(ResultActivity::class.java)!!).also {
        // Checks that the opened result screen belongs to the entry, then presses OK on the latest
        // AlertDialog only if it is still showing, so a reward dialog does not cover the screen.
        assertEquals(entry.timestamp, it.intent.getLongExtra(TS, -1))
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { click(it.getButton(DialogInterface.BUTTON_POSITIVE)) }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.shown(id: Int) = findViewById<View>(id).isShown

    /** Free users see the tag cloud for at least 13 s. */
    @Test
    fun scanIsSavedClassifiedAndShown() {
        val entry = cameraEntry(BLACK)
        val inference = infer(entry)
        until { stored(entry.timestamp)!!.hasResult() }
        val cloud = inference.findViewById<TagCloudView>(R.id.tagCloud)
        assertTrue(cloud.isShown && cloud.adapter.count > 0)
        // Ten seconds of looper time is below the 13 s minimum for free users, so the inference
        // screen must still be open.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertFalse(inference.isFinishing)
        premium(true) // no real-time wait for the rest
        // Four more seconds bring the total to 14 s, past the minimum, after which the screen has
        // finished and opened the result.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertTrue(inference.isFinishing)
        assertResultShown(entry)
        val done = stored(entry.timestamp)!!
        assertEquals("friesian", done.result.bestGuess.breedKey)
        assertTrue(done.isBitmapCroppedAvailable && done.isBitmapHighQualityAvailable)
    }

    @Test
    fun nothingFoundOrStartedForResult() {
        premium(true)
        val meadow = cameraEntry(MEADOW)
        val black = cameraEntry(BLACK)
        finished(infer(meadow))
        // A meadow with no horse ends on MainActivity, whose EMPTY extra names the empty scan.
        assertEquals(meadow.timestamp, started(MainActivity::class.java)!!.getLongExtra(EMPTY, -1))
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Started for a result with request code 7, so the outcome goes back to the caller instead
        // of opening ResultActivity.
        InferenceActivity.startForResult(caller, black, null, 7)
        val controller = Robolectric.buildActivity(InferenceActivity::class.java, shadowOf(caller).nextStartedActivityForResult.intent).setup()
        runImageSaver()
        // The screen is recreated after saving and before classification, so the result must reach
        // the new instance.
        val inference = controller.recreate().get() // turned while the inference runs on
        runClassification()
        finished(inference)
        assertEquals(Activity.RESULT_OK, shadowOf(inference).resultCode)
        // The result intent carries the classified entry and can be read back with the activity's
        // own helper.
        assertEquals(black.timestamp, InferenceActivity.getHistoryEntryFromIntent(shadowOf(inference).resultIntent).timestamp)
    }

    /** A clip the camera records is scanned from its own frame. */
    @Test
    fun recordedClipIsScanned() {
        premium(true)
        val main = start(MainActivity::class.java, Intent(app, MainActivity::class.java))
        // A black 240x180 frame is fed to VirtualCamera; the finally block clears the feed and
        // toggles video mode back even if a step throws.
        VirtualCamera.feed(Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(BLACK) })
        try {
            main.click(R.id.btnToggleVideoMode)
            main.click(R.id.buttonCapture)
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS) // the clip ends by itself
        } finally {
            VirtualCamera.feed(null)
            main.click(R.id.btnToggleVideoMode)
        }
        val inference = start(InferenceActivity::class.java, started(InferenceActivity::class.java))
        runImageSaver()
        runClassification()
        finished(inference)
        val entry = stored(inference.intent.getLongExtra(TS, -1))!!
        assertTrue(entry.representingInputImageOrVideo.isVideo)
        // The saved high-quality bitmap keeps the 240 px width of the fed frame.
        assertEquals(240, entry.bitmapHighQuality.width)
        assertEquals("A purebred Friesian", resultScreen(entry).text(R.id.baseDataTextView))
    }

    /** From the start, before any screen ran the detector, a scan is cropped to the object it shows. */
    @Test
    fun scanIsCroppedToTheDetectedHorse() {
        val photo = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(MEADOW) }
        // A black 80x60 rectangle is drawn in the middle of a meadow-coloured 240x180 photo.
        Canvas(photo).drawRect(80f, 60f, 160f, 120f, Paint().apply { color = BLACK })
        val file = File(app.cacheDir, "horse.jpg").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        val entry = HistoryEntry(arrayOf<InputImageOrVideo>(ImageInput(Uri.fromFile(file), InputSource.CAMERA)))
        // The crop is read after only the image saver has run, so it comes from saving, before any
        // classification.
        infer(entry, false)
        runImageSaver()
        val cropped = stored(entry.timestamp)!!.bitmapCropped
        assertTrue("${cropped.width}x${cropped.height}", cropped.width in 95..110 && cropped.height in 95..110) // 80x60 squared, +25%
    }

    /** A premium user switches offline mode on: the model comes from the server and the next scan stays on the device. */
    @Test
    fun offlineModeDownloadsTheModel() {
        premium(true)
        start(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).click(R.id.switchOfflineMode)
        // Switching offline mode on starts a model download; the test waits until the model file
        // is present.
        until { ModelFileStore.getInstance().isModelFilePresent }
        val requests = server.classifyRequestCount
        val entry = cameraEntry(BLACK)
        finished(infer(entry))
        // An unchanged request count shows the scan was classified on the device.
        assertEquals(requests, server.classifyRequestCount)
        assertEquals("A purebred Friesian", resultScreen(entry).text(R.id.baseDataTextView))
    }

    @Test
    fun failedImageOrClipSavingCancels() {
        val notAnImage = Uri.fromFile(File(app.cacheDir, "notes.jpg").apply { writeText("not an image") })
        val notAClip = Uri.fromFile(File(app.cacheDir, "notes.mjpeg").apply { writeText("not a clip") })
        // A text file is given both as an image and as a clip; each must cancel the scan with a
        // toast, store nothing and never queue classification.
        for (input in listOf(ImageInput(notAnImage, InputSource.CAMERA), InputVideo(notAClip, InputSource.CAMERA))) {
            val entry = HistoryEntry(arrayOf<InputImageOrVideo>(input))
            val inference = infer(entry, false)
            runImageSaver()
            assertTrue(inference.isFinishing)
            assertEquals(s(R.string.infView_invalid_input), ShadowToast.getTextOfLatestToast())
            assertNull(stored(entry.timestamp))
            assertNull(service(ClassificationService::class.java, "ACTION_CLASSIFY"))
        }
    }

    @Test
    fun backAsksBeforeCancelling() {
        val entry = cameraEntry(BLACK)
        val inference = infer(entry, false)
        // The first back press asks; declining keeps the screen open.
        inference.onBackPressed()
        val dialog = dialogSaying(R.string.really_wanna_cancel_inference)
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(inference.isFinishing)
        inference.onBackPressed()
        // Accepting on the second back press finishes the screen, drops the entry and sends a
        // cancel request to ClassificationService.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(inference.isFinishing)
        assertNull(stored(entry.timestamp))
        assertNotNull(service(ClassificationService::class.java, "ACTION_CANCEL_CLASSIFICATION"))
    }

    /** A scan cancelled while the server thinks, then a new one: the old job's end leaves the new one running alone. */
    @Test
    fun scanAfterACancelledOneRunsAlone() = ServerSocket(0).use { slow ->
        premium(true)
        // The bare ServerSocket stands in for a server that answers only when the test writes; the
        // 10 s accept timeout keeps a missing request from blocking forever.
        slow.soTimeout = 10_000
        System.setProperty(URL_KEY, "http://127.0.0.1:${slow.localPort}/")
        val first = infer(cameraEntry(BLACK), false).also { runImageSaver() }
        val classify = service(ClassificationService::class.java, "ACTION_CLASSIFY")!!
        // The service is built from the class the classify intent names, and the same instance
        // then receives every later command with rising start ids.
        @Suppress("UNCHECKED_CAST")
        val classifier = Robolectric.buildService(Class.forName(classify.component!!.className) as Class<Service>, classify).create().get()
        classifier.onStartCommand(classify, 0, 1)
        // The first classification has connected and is waiting for a reply; its worker thread is
        // kept to join later.
        val asked = slow.accept()
        val oldWorker = ReflectionHelpers.getField<Thread>(classifier, "workerThread")
        first.onBackPressed()
        click(dialogSaying(R.string.really_wanna_cancel_inference).getButton(DialogInterface.BUTTON_POSITIVE))
        // The cancel request goes to the same service instance while the first request is still
        // open.
        classifier.onStartCommand(service(ClassificationService::class.java, "ACTION_CANCEL_CLASSIFICATION"), 0, 2)
        val entry = cameraEntry(BLACK)
        val second = infer(entry, false).also { runImageSaver() }
        val classifySecond = service(ClassificationService::class.java, "ACTION_CLASSIFY")!!
        classifier.onStartCommand(classifySecond, 0, 3)
        // The second scan's request opens a second connection.
        val askedAgain = slow.accept()
        val answer = """{"recognitions":[{"breed_key":"arabian","confidence":0.9}]}"""
        // The body is ASCII, so its character count is also its byte count for Content-Length;
        // Connection: close ends each exchange.
        val reply = "HTTP/1.1 200 OK\r\nContent-Length: ${answer.length}\r\nConnection: close\r\n\r\n$answer".toByteArray()
        // Answering the old request lets the cancelled worker end; the join waits up to 10 s for
        // that.
        asked.getOutputStream().write(reply)
        oldWorker.join(10_000)
        // Repeating the running request must not open a third connection, so an accept with a 1 s
        // timeout has to time out.
        classifier.onStartCommand(classifySecond, 0, 4) // the same request again, while it runs
        slow.soTimeout = 1_000
        assertThrows(SocketTimeoutException::class.java) { slow.accept() }
        askedAgain.getOutputStream().write(reply)
        finished(second)
        // The second scan gets the answer written to its own connection, arabian, showing the old
        // job's end did not take over.
        assertEquals("arabian", stored(entry.timestamp)!!.result.bestGuess.breedKey)
    }

    /** The error screen as it arrives from another process. */
    private fun errorScreen(): InferenceErrorActivity {
        // The started intent is written to a Parcel and read back after rewinding, so its extras
        // must survive the same serialization a cross-process start uses.
        val parcel = Parcel.obtain()
        started(InferenceErrorActivity::class.java)!!.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return start(InferenceErrorActivity::class.java, Intent.CREATOR.createFromParcel(parcel))
    }

    @Test
    fun serverOverloadThenTryNow() {
        premium(true)
        // In overload mode the error screen offers try-now and hides the offline and update
        // layouts.
        server.setMode("overload")
        val entry = cameraEntry(BLACK)
        finished(infer(entry))
        val error = errorScreen()
        assertEquals(s(R.string.too_much_homework), error.text(R.id.textViewTitle))
        assertEquals(s(R.string.we_are_currently_receiving_more_requests_please_try_again_later), error.text(R.id.textViewDescription))
        assertTrue(error.shown(R.id.tryNowButtonOne))
        assertFalse(error.shown(R.id.layoutOfflineMode))
        assertFalse(error.shown(R.id.btn_update_layout))
        server.setMode("ok")
        // With the server back to normal, try-now closes the error screen and restarts inference
        // on the same entry, which only needs classification again.
        error.click(R.id.tryNowButtonOne)
        assertTrue(error.isFinishing)
        val again = start(InferenceActivity::class.java, started(InferenceActivity::class.java))
        runClassification()
        finished(again)
        assertResultShown(entry)
    }

    @Test
    fun outdatedAppAsksForAnUpdate() {
        premium(true)
        server.setMode("outdated")
        finished(infer(cameraEntry(BLACK)))
        assertTrue(errorScreen().shown(R.id.btn_update_layout))
    }

    @Test
    fun noConnectionOffersOfflineMode() {
        premium(true)
        // The socket is closed by use right away, so the URL points at a free port with no
        // listener and the connection fails; together with no active network the error is about
        // connectivity.
        ServerSocket(0).use { System.setProperty(URL_KEY, "http://127.0.0.1:${it.localPort}/") }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        finished(infer(cameraEntry(BLACK)))
        val error = errorScreen()
        assertEquals(s(R.string.we_got_some_troubles_with_your_internet_connection), error.text(R.id.textViewTitle))
        assertFalse(error.shown(R.id.layoutRetry))
        // Both settings buttons on the error screen open SettingsActivity.
        for (button in listOf(R.id.btn_settings_nointernet, R.id.btn_settings_androidrejection)) {
            error.click(button)
            assertNotNull(started(SettingsActivity::class.java))
        }
        // Retry later only closes the error screen.
        error.click(R.id.retryLaterButtonOne)
        assertTrue(error.isFinishing)
    }

    /** A new guest scans a closed-world breed for the first time. */
    @Test
    fun newAchievementAfterAScan() {
        // A fresh wiki server gives this test its own URL.
        System.setProperty("scanner.wiki.url", "http://127.0.0.1:${WikiServer.start(0).address.port}")
        val before = AuthSession.getCurrent()?.uid
        // Signing out leads to a new guest session; the wait ends once a session exists whose uid
        // differs from the old one.
        AuthService.instance.signOut(Robolectric.buildActivity(Activity::class.java).setup().get())
        until { AuthSession.getCurrent().let { it != null && it.uid != before } }
        val user = FirebaseFirestore.getInstance().collection("users").document(AuthSession.getCurrent()!!.uid)
        // The new guest starts with the first-closed-world-scan achievement locked.
        assertFalse(AuthSession.getCurrent()!!.getAchievements().getAll()["scanFirstClosed"]!!.isUnlocked())
        premium(true)
        finished(infer(cameraEntry(BLACK)))
        // The reward dialog shows once the result screen starts; its texts must name the unlock,
        // the achievement and 50 points.
        start(ResultActivity::class.java, started(ResultActivity::class.java)) // the reward shows on the next screen
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        for (text in listOf(s(R.string.reward_achievement_unlocked), s(R.string.achievement_scan_first_closed), s(R.string.reward_points_earned, 50))) {
            assertTrue(shown, shown.contains(text))
        }
        // After a short looper idle, the user's Firestore document must list the achievement under
        // unlocked, so the unlock was also stored.
        assertTrue((user.get().also { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }.result.get("unlocked") as Map<*, *>).containsKey("scanFirstClosed"))
    }
}
