package com.quarinex.scanner.gui

import android.app.Activity
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** Tells the user something, with an OK button. */
fun showInfoMessage(activity: Activity, @StringRes title: Int, @StringRes message: Int) {
    AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
}
