package scan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.*
import android.widget.TextView
import billing.BillingManager
import com.android.billingclient.api.*
import com.quarinex.scanner.activities.InferenceActivity
import com.quarinex.scanner.history.*
import com.quarinex.scanner.services.*
import iap.*
import input.*
import java.io.File
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import servers.inference.InferenceServer

const val TS = "com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP"
const val EMPTY = "com.quarinex.horsescanner.EXTRA_EMPTY_RESULT_FOR_HISTORY_ENTRY_TIMESTAMP"
val BLACK = 0xff1e1c19.toInt()
val MEADOW = 0xff4d993f.toInt()

/** Shared setup: the replacement inference server, photos, and the app's services run as Android would run them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ScanKit {
    val app = RuntimeEnvironment.getApplication()
    private val serverUrl: String? = System.getProperty("scanner.server.url")

    @Before
    fun scanSetUp() {
        server.setMode("ok")
        System.setProperty("scanner.server.url", server.url)
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        idle() // the store connection
    }

    @After
    fun scanTearDown() {
        premium(false)
        if (serverUrl == null) System.clearProperty("scanner.server.url") else System.setProperty("scanner.server.url", serverUrl)
    }

    fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun photo(color: Int): Uri {
        val bitmap = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val file = File(app.cacheDir, "photo-${System.nanoTime()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /** A new camera scan's stored entry. */
    fun cameraEntry(color: Int) = stored(HistoryEntry(arrayOf<InputImageOrVideo>(ImageInput(photo(color), InputSource.CAMERA))).timestamp)!!

    /** The next started activity of the type (others before it are passed over), or null. */
    fun started(type: Class<*>): Intent? {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return null
            if (next.component!!.className == type.name) return next
        }
    }

    /** The next started service of the type whose action ends with the given one ("": has none), or null. */
    fun service(type: Class<*>, action: String): Intent? {
        while (true) {
            val next = shadowOf(app).nextStartedService ?: return null
            if (next.component!!.className.startsWith(type.name) && (if (action.isEmpty()) next.action == null else next.action?.endsWith(action) == true)) return next
        }
    }

    /** Robolectric starts no service: runs the image saving the app asked for. */
    fun runImageSaver() {
        Robolectric.buildIntentService(ImageSaverService::class.java, service(ImageSaverService::class.java, "")).create().handleIntent()
        idle() // its broadcast
    }

    /** Runs the classification the app asked for (against the replacement server, on the service's thread). */
    fun runClassification() {
        val classify = service(ClassificationService::class.java, "ACTION_CLASSIFY")
        Robolectric.buildService(ClassificationService::class.java, classify).create().get().onStartCommand(classify, 0, 1)
    }

    /** InferenceActivity as MainActivity starts it, with the image saving and classification it asks for run. */
    fun infer(timestamp: Long): InferenceActivity =
        start(InferenceActivity::class.java, Intent(app, InferenceActivity::class.java).putExtra(TS, timestamp)).also { runImageSaver(); runClassification() }

    companion object {
        val server: InferenceServer by lazy { InferenceServer.start(0) }

        /** The store stand-in owns premium (or nothing), and the app reads the purchases again. */
        fun premium(paid: Boolean) {
            StoreStandIn.owned.clear()
            if (paid) StoreStandIn.owned.add(ProductVariant.LIFETIME.sku)
            InAppPurchaseManager.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null)
            idle()
            assertEquals(paid, BillingManager.getInstance().isPremium)
        }

        fun stored(timestamp: Long): HistoryEntry? = HistoryRepository.getInstance().getEntry(timestamp)

        fun idle() = ShadowLooper.idleMainLooper()

        fun click(view: View) {
            view.performClick()
            idle()
        }

        fun Activity.click(id: Int) = click(findViewById<View>(id))

        fun <T : Activity> start(type: Class<T>, intent: Intent?): T = Robolectric.buildActivity(type, intent).setup().get().also { idle() }

        /** Runs the main looper until done (work of other threads lands there); fails after 10 s. */
        fun until(done: () -> Boolean) {
            repeat(500) {
                if (done()) return
                Thread.sleep(20)
                idle()
            }
            assertTrue("Condition not reached", done())
        }

        /** All texts shown under the view. */
        fun texts(view: View): String = (if (view is TextView && view.isShown) "${view.text}\n" else "") +
            if (view is ViewGroup) (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) } else ""
    }
}
