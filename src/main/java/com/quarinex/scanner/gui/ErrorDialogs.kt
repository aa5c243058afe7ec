package com.quarinex.scanner.gui

import android.app.Activity
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.quarinex.horsescanner.R

/** Dialogs that tell the user about an error. */
object ErrorDialogs {
    /** A dismissable dialog with [title], [message] and an OK button; nothing when the activity is closing. */
    @JvmStatic
    fun showNiceErrorDialog(activity: Activity, @StringRes title: Int, @StringRes message: Int) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
