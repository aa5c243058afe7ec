package util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.core.widget.doOnTextChanged
import base.LogTagProvider
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.util.WeakHashMap

/** The colour the current theme gives [attr]. */
fun Context.getThemeColor(@AttrRes attr: Int): Int =
    TypedValue().also { theme.resolveAttribute(attr, it, true) }.data

fun Activity.setStatusBarColor(color: Int) {
    window.statusBarColor = color
}

/** The text of the view: its current text at once, then each change while collected. */
fun TextView.textChanges(): Flow<CharSequence> = callbackFlow {
    trySend(text)
    val watcher = doOnTextChanged { text, _, _, _ -> trySend(text ?: "") }
    awaitClose { removeTextChangedListener(watcher) }
}

private val clickListeners = WeakHashMap<View, View.OnClickListener>()

/** Emits on each click of the view while collected; a newer collector's listener stays when this one ends. */
fun View.clicks(): Flow<Unit> = callbackFlow {
    val listener = View.OnClickListener { trySend(Unit) }
    clickListeners[this@clicks] = listener
    setOnClickListener(listener)
    awaitClose { if (clickListeners[this@clicks] === listener) setOnClickListener(null) }
}

fun Activity.hideKeyboard() {
    val view = currentFocus ?: window.decorView
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

/** Hides the keyboard and clears the focus when [event] lies outside all of [views]. */
fun Activity.hideKeyboardIfTappedOutside(event: MotionEvent, vararg views: View) {
    val inside = views.any { view ->
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
            .contains(event.rawX.toInt(), event.rawY.toInt())
    }
    if (inside) return
    hideKeyboard()
    currentFocus?.clearFocus()
}

fun tagOf(any: Any): String = LogTagProvider.tagFor(any)
fun loge(tag: String, msg: String) = Logger.error(tag, msg)
fun logi(tag: String, msg: String) = Logger.info(tag, msg)
fun logv(tag: String, msg: String) = Logger.verbose(tag, msg)
