/*
 * Shared Robolectric base for the scan tests: before each test it sets the local InferenceServer
 * to "ok", points the app at it through a system property, grants the camera permission and runs
 * the main looper. After each test it sets premium back to false and restores the property. The
 * helpers make JPEG photo files, store history entries, find dialogs and started activities or
 * services, and run services by hand. Their order matters: infer starts InferenceActivity, then
 * runs the image saver before the classification.
 */
package scan

import android.app.*
import android.content.*
import android.graphics.*
import android.net.*
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import billing.*
import com.android.billingclient.api.*
import com.quarinex.scanner.activities.*
import com.quarinex.scanner.history.*
import com.quarinex.scanner.services.*
import iap.*
import input.*
import java.io.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import servers.inference.*

const val URL_KEY = "scanner.server.url"
/**
 * Intent extra that carries a history entry's timestamp; InferenceActivity reads it and
 * ScanSelectionActivity returns it.
 */
const val TS = "com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP"
/**
 * Tests open MainActivity with an entry's timestamp under this extra to get the dialog for a scan
 * without a result.
 */
const val EMPTY = "com.quarinex.horsescanner.EXTRA_EMPTY_RESULT_FOR_HISTORY_ENTRY_TIMESTAMP"
/**
 * Fill colours for photo(); toInt() is needed because these hex literals are larger than
 * Int.MAX_VALUE and so are typed as Long.
 */
val BLACK = 0xff1e1c19.toInt()
val MEADOW = 0xff4d993f.toInt()

/** Shared setup of the scan tests. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ScanKit {
    val app = RuntimeEnvironment.getApplication()
    // Read when the instance is built, before scanSetUp overwrites the property, so that
    // scanTearDown can put back the caller's value.
    private val serverUrl: String? = System.getProperty(URL_KEY)

    @Before
    fun scanSetUp() {
        // Puts the server back into "ok", so an "error" mode left by another test does not carry
        // over.
        server.setMode("ok")
        // Reading server.url creates the lazy server on first use.
        System.setProperty(URL_KEY, server.url)
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        idle() // the store connection
    }

    @After
    fun scanTearDown() {
        // premium(false) also asserts that BillingManager really reports no premium afterwards.
        premium(false)
        // Clears the property when it had no value before the test, and restores the old value
        // otherwise.
        if (serverUrl == null) System.clearProperty(URL_KEY) else System.setProperty(URL_KEY, serverUrl)
    }

    fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    // Each call writes a new 240x180 JPEG at quality 90 to the cache directory; nanoTime in the
    // name keeps the files apart.
    fun photo(color: Int): Uri {
        val bitmap = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val file = File(app.cacheDir, "photo-${System.nanoTime()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    // Relies on the new HistoryEntry being found in HistoryRepository under its own timestamp; the
    // !! fails the test if it is not.
    fun cameraEntry(color: Int) = stored(HistoryEntry(arrayOf<InputImageOrVideo>(ImageInput(photo(color), InputSource.CAMERA))).timestamp)!!

    // Fails unless some shown text in the latest dialog contains the string; returns the dialog so
    // its buttons can be pressed.
    fun dialogSaying(text: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).also {
        assertTrue(texts(it.window!!.decorView).contains(s(text)))
    }

    // Takes started activities from the queue until one of the given class turns up; entries
    // skipped on the way are used up, and the result is null once the queue is empty.
    fun started(type: Class<*>) = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component!!.className == type.name }

    /** InferenceActivity as MainActivity starts it, with its services run. */
    fun infer(entry: HistoryEntry, run: Boolean = true): InferenceActivity =
        start(InferenceActivity::class.java, Intent(app, InferenceActivity::class.java).putExtra(TS, entry.timestamp)).also { if (run) { runImageSaver(); runClassification() } }

    companion object {
        /**
         * Created once on first use and shared by every test in the JVM, which is why each test
         * resets its mode.
         */
        val server: InferenceServer by lazy { InferenceServer.start(0) }
        /** The store stand-in owns premium or nothing; the app reads it again. */
        fun premium(paid: Boolean) {
            // Empties the owned set first, so a false argument leaves nothing owned.
            StoreStandIn.owned.clear()
            if (paid) StoreStandIn.owned.add(ProductVariant.LIFETIME.sku)
            // A purchase update with a null purchase list makes InAppPurchaseManager read the
            // owned set again; idle() then lets that work finish before the assertion.
            InAppPurchaseManager.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null)
            idle()
            assertEquals(paid, BillingManager.getInstance().isPremium)
        }
        /**
         * Returns null when no entry has this timestamp.
         */
        fun stored(timestamp: Long): HistoryEntry? = HistoryRepository.getInstance().getEntry(timestamp)
        /** The next started service of the type whose action ends so ("": has none). */
        fun service(type: Class<*>, action: String) = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.firstOrNull {
            // The class name only has to start with the type's name, and the action has to end
            // with the suffix. The last clause separates the empty suffix: "" matches only intents
            // without an action, and any other suffix only intents with one. Intents that fail the
            // test are used up.
            it.component!!.className.startsWith(type.name) && (it.action ?: "").endsWith(action) && (action == "") == (it.action == null)
        }

        /** Robolectric starts no service: these run what the app asked for. */
        fun runImageSaver() {
            // handleIntent runs the saver's work at once on this thread, with the intent the app
            // started.
            Robolectric.buildIntentService(ImageSaverService::class.java, service(ImageSaverService::class.java, "")).create().handleIntent()
            idle()
        }

        fun runClassification() {
            val classify = service(ClassificationService::class.java, "ACTION_CLASSIFY")
            // create() delivers no intent, so onStartCommand is called directly with the classify
            // intent, flags 0 and start id 1.
            Robolectric.buildService(ClassificationService::class.java, classify).create().get().onStartCommand(classify, 0, 1)
        }
        fun idle() = ShadowLooper.idleMainLooper()
        fun click(view: View) = view.performClick().also { idle() }
        fun Activity.click(id: Int) = click(findViewById<View>(id))
        /**
         * setup() takes the activity through create, start and resume before the looper runs.
         */
        fun <T : Activity> start(type: Class<T>, intent: Intent?): T = Robolectric.buildActivity(type, intent).setup().get().also { idle() }
        /** Runs the main looper until done; fails after 10 s. */
        fun until(done: () -> Boolean) {
            // 500 rounds of 20 ms give the 10 s limit; the assertion after the loop checks the
            // condition one last time.
            repeat(500) {
                if (done()) return
                Thread.sleep(20)
                idle()
            }
            assertTrue("Condition not reached", done())
        }
        /**
         * Walks the view tree depth-first and joins the text of each shown TextView, with a
         * newline after each; buttons are TextViews and count too.
         */
        fun texts(view: View): String = (if (view is TextView && view.isShown) "${view.text}\n" else "") +
            if (view is ViewGroup) (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) } else ""
    }
}
