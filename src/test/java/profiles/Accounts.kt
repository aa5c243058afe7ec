package profiles

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.*
import android.widget.TextView
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import auth.AuthService
import com.firebase.ui.auth.KickoffActivity
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import gf.ResolvableReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowView
import java.time.Duration
import java.util.UUID

// Users made as the app makes them: a guest by sign-out, an account by the sign-in screen (request 9833).
val app get() = RuntimeEnvironment.getApplication() as MainApp
val db get() = app.database as FirestoreDatabase
val me get() = db.currentLoggedinUser()!!
const val EXTRA_USER = "com.quarinex.horsescanner.EXTRA_USER"

fun name(prefix: String) = prefix + UUID.randomUUID().toString().take(6)
fun str(id: Int, vararg args: Any): String = app.getString(id, *args)
inline fun <reified T : Activity> launch(intent: Intent? = null): T = Robolectric.buildActivity(T::class.java, intent).setup().get()
fun host() = launch<Activity>()
fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity
fun opened(a: Activity, type: Class<*>) = next(a).also { assertEquals(type.name, it.component!!.className) }
fun Intent.ref(key: String = EXTRA_USER) = getParcelableExtra<ResolvableReference<*>>(key)?.id
fun user(id: String) = blocking { db.user(id) }

/** Runs the main looper a frame at a time until [done]; fails after 500 frames. */
fun until(done: () -> Boolean) {
    repeat(500) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); if (done()) return; Thread.sleep(10) }
    fail("Condition not reached")
}

/** A finger dragging down from near the top of [view], as a pull to refresh (its spinner ends in [drawnFrames]). */
fun drag(view: View) {
    val t = SystemClock.uptimeMillis()
    val step = 30 * view.resources.displayMetrics.density
    fun touch(action: Int, i: Int) = MotionEvent.obtain(t, t + 16L * i, action, view.width / 2f, 10 + step * i, 0).run { view.dispatchTouchEvent(this); recycle() }
    touch(MotionEvent.ACTION_DOWN, 0)
    (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
    touch(MotionEvent.ACTION_UP, 10)
}

/** Runs [test] with each frame drawn as on a device (native graphics), so that view animations run and end. */
fun drawnFrames(test: () -> Unit) {
    ShadowView.setUseRealDrawTraversals(true)
    try { test() } finally { ShadowView.setUseRealDrawTraversals(false) }
}

/** Runs [block] to its end while the main looper turns, where the store's tasks answer. */
fun <T> blocking(block: suspend CoroutineScope.() -> T): T =
    CoroutineScope(Dispatchers.Unconfined).async(block = block).let { until { it.isCompleted }; runBlocking { it.await() } }

fun online(on: Boolean) = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
    if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true) else null)

fun completeSignIn(activity: Activity) {
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(AuthService.LOGIN_REQUEST_CODE, request.requestCode)
    next(activity) // the same start
    val kickoff = Robolectric.buildActivity(KickoffActivity::class.java, request.intent).setup().get()
    shadowOf(activity).receiveResult(request.intent, shadowOf(kickoff).resultCode, shadowOf(kickoff).resultIntent)
    until { !me.isAnonymous }
}

/** A new guest; then, unless [name] is null, signed in and saved with [name], [description]. */
fun signIn(name: String?, description: String? = null): social.AuthenticatedSocialUser {
    val activity = host()
    val before = db.currentLoggedinUser()?.id
    AuthService.instance.signOut(activity)
    until { db.currentLoggedinUser().let { it != null && it.id != before } }
    if (name == null) return me
    AuthService.instance.requestLogin(activity)
    completeSignIn(activity)
    me.displayName = name
    me.userDescription = description
    blocking { me.save() }
    return me
}

fun <T : View> Activity.v(id: Int): T = findViewById(id)
fun Activity.shown(id: Int) = v<View>(id).visibility == View.VISIBLE
fun Activity.text(id: Int) = v<TextView>(id).text.toString()
fun Activity.menuItem(id: Int): MenuItem? = v<Toolbar>(R.id.toolbar).menu.findItem(id)
fun Activity.menuItem(title: String): MenuItem? = v<Toolbar>(R.id.toolbar).menu.let { m ->
    (0 until m.size()).map { m.getItem(it) }.firstOrNull { it.title.toString() == title && it.isVisible }
}
fun MenuItem.click() = (this as MenuItemImpl).invoke()
fun <T : View> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}
