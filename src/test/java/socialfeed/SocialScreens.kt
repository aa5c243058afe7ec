/*
 * Shared base for the Robolectric social screen tests. It fixes the screen size and uses native
 * graphics, and it turns real draw traversals on and off around each test. Posts are seeded
 * through the database with a generated picture. Screens are read back by a recursive view search
 * for post cards, and lines turns those cards into author-and-text strings. The dialog helpers
 * press a button on the latest alert dialog and then idle the main looper, so the button's handler
 * has run before the next check.
 */
package socialfeed

import android.app.*
import android.content.*
import android.graphics.*
import android.net.Uri
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import auth.AuthService
import com.firebase.ui.auth.KickoffActivity
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.activities.PostWithCommentsActivity
import com.quarinex.scanner.gui.socialfeed.post.PostView
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import com.quarinex.scanner.services.DetectorService
import df.Post
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowView
import profiles.*
import social.AuthenticatedSocialUser
import java.io.File
import java.time.Duration
import java.util.UUID

/** Posts of users signed in through the stand-in (profiles.Accounts), screen helpers. Native graphics: legacy ones decode pictures blank. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
abstract class SocialScreens {
    /** Screens draw their frames as on a device: a pull's refresh starts when the spinner's animation ends on one. */
    @Before fun drawFrames() = ShadowView.setUseRealDrawTraversals(true)
    /**
     * The setting is static on ShadowView, so it is switched off again after each test.
     */
    @After fun noFrames() = ShadowView.setUseRealDrawTraversals(false)

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T = Robolectric.buildActivity(type, intent).setup().get()
    /** The post's screen as a card's tap opens it. */
    fun postScreen(post: Post) = open(PostWithCommentsActivity::class.java,
        Intent(app, PostWithCommentsActivity::class.java).putExtra("EXTRA_POST_RESOLVABLE", post.asResolvable()))

    /** A dark object on a light ground (a horse to the object check), or one colour only. */
    fun picture(withObject: Boolean): Bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(200, 225, 170))
        // The dark block covers x 30 to 89 and y 40 to 94 of the 120 by 120 bitmap: 60 by 55
        // pixels, about 23% of the picture.
        if (withObject) for (x in 30 until 90) for (y in 40 until 95) setPixel(x, y, Color.rgb(90, 50, 20))
    }

    /**
     * nanoTime in the name gives each call its own file in the cache directory.
     */
    fun pictureFile(withObject: Boolean): Uri = Uri.fromFile(File(app.cacheDir, "p${System.nanoTime()}.png").apply {
        outputStream().use { picture(withObject).compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    /**
     * Every seeded post carries the picture with the object, and breeds is passed on as a list
     * that is empty when none are given.
     */
    fun post(author: AuthenticatedSocialUser, text: String, vararg breeds: String): Post =
        blocking { db.sendPost(author, text, picture(true), breeds.toList()) }

    fun nameOf(userId: String) = blocking { db.user(userId) }!!.displayName
    fun comments(post: Post) = blocking { db.comments(post.id) }.map { it.text }

    /**
     * Searches depth first. A view of the type is taken whatever its visibility and its children
     * aren't searched, while a group is entered only if it is shown.
     */
    fun <T : View> views(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup && root.isShown -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }

    fun cards(root: View) = views(root, PostView::class.java)
    fun card(root: View, text: String) = cards(root).firstOrNull { it.text(R.id.postText) == text }
    /**
     * Waits until more than i cards exist, then searches the tree again, so the card comes from
     * the tree as it stands after the wait.
     */
    fun card(screen: Activity, i: Int): PostView { until { cards(screen.root).size > i }; return cards(screen.root)[i] }
    /**
     * A card with empty text gives a line ending in the colon and space, as the user report test
     * expects.
     */
    fun lines(screen: Activity) = cards(screen.root).map { it.text(R.id.postAuthor) + ": " + it.text(R.id.postText) }
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun View.click(id: Int) = findViewById<View>(id).performClick()
    val Activity.root: View get() = window.decorView

    /** A pull to refresh: a finger drags down the list and lets go. */
    fun pull(layout: SwipeRefreshLayout) = drag(layout)

    /**
     * The !! fails the test at once when no alert dialog has been shown.
     */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()!!
    fun press(button: Int) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    fun accept() = press(DialogInterface.BUTTON_POSITIVE)
    fun acceptDialog() { until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }; accept() }

    /** Runs the object check the new-post screen asked the detector service for. */
    fun runDetector() {
        var intent: Intent
        // Started services are taken off the queue in order until one targets DetectorService, so
        // any started before it are dropped.
        do intent = shadowOf(app).nextStartedService while (intent.component?.className != DetectorService::class.java.name)
        // Runs the service on the test thread, create and then handleIntent with the found intent,
        // so the check is done when this returns.
        Robolectric.buildIntentService(DetectorService::class.java, intent).create().handleIntent()
    }

    /**
     * Returns the part after the last dot of the started activity's class name, for example
     * ForeignUserProfileActivity.
     */
    fun started(activity: Activity): String { until { shadowOf(activity).peekNextStartedActivity() != null }; return next(activity).component!!.shortClassName.substringAfterLast('.') }
}
