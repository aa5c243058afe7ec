package utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import androidx.annotation.StringRes
import base.LogTagProvider
import com.quarinex.scanner.MainApp
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import util.hideKeyboardOnOutsideTouch
import java.io.File
import java.text.DateFormat
import java.util.Date

/** The log tag of a coroutine: its name, else the class of its scope. */
val CoroutineScope.coroutineTag: String
    get() = coroutineContext[CoroutineName]?.name ?: LogTagProvider.tagFor(this)

fun getUriFromPath(path: String): Uri = Uri.fromFile(File(path))

fun @receiver:StringRes Int.toAppString(): String = MainApp.getAppContext().getString(this)

fun @receiver:StringRes Int.toLocalizedString(context: Context, vararg args: Any): String = context.getString(this, *args)

/** Date and time in the device's format. */
fun Date.toReadableDateString(): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(this)

/** Taps on a screen with a text bar: a tap outside [target] closes the keyboard. */
object ViewTouches {
    fun dispatch(activity: Activity, event: MotionEvent, target: View) = hideKeyboardOnOutsideTouch(activity, event, arrayOf(target))
}
