package util

import android.app.Activity
import android.app.Dialog
import android.app.AlertDialog
import android.content.Context
import android.graphics.Rect
import android.os.Parcelable
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.flow.Flow
import utils.refreshes

fun stringFromRes(@StringRes resId: Int, context: Context): String = context.getString(resId)

/** A dialog with a title, a message and an OK button. */
fun Context.createMessageBox(title: String, message: String): Dialog =
    AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).create()

/** A multi-line text field that the keyboard does not cover: the activity's window resizes for the keyboard. */
fun EditText.configureForActivity(activity: Activity) {
    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
}

/** Hides the keyboard (and clears the focus) when [event] lies outside all [excluded] views. */
fun hideKeyboardOnOutsideTouch(activity: Activity, event: MotionEvent, excluded: Array<View>) {
    val x = event.rawX.toInt()
    val y = event.rawY.toInt()
    val inside = excluded.any { view ->
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        Rect(location[0], location[1], location[0] + view.width, location[1] + view.height).contains(x, y)
    }
    if (inside) return
    val focused = activity.currentFocus ?: return
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focused.windowToken, 0)
    focused.clearFocus()
}

/** The pull-to-refresh gestures of the layout. */
fun SwipeRefreshLayout.refreshFlow(): Flow<Unit> = refreshes()

fun LinearLayoutManager.saveScrollPosition(): Parcelable? = onSaveInstanceState()

fun LinearLayoutManager.restoreScrollPosition(state: Parcelable?) {
    if (state != null) onRestoreInstanceState(state)
}
