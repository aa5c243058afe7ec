/*
 * Suspends until the dialog closes. Send stores the typed text, and the dismiss listener resumes
 * with it, so Cancel or any other dismissal resumes with null. Cancelling the coroutine dismisses
 * the dialog; the isActive check keeps that dismissal from resuming a cancelled continuation.
 */
package com.quarinex.scanner.gui.socialfeed.post

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import com.quarinex.horsescanner.R
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Asks why something is reported; the text entered, or null when the dialog was dismissed. */
suspend fun showReportDialog(activity: Activity, subtitle: String): String? = suspendCancellableCoroutine { cont ->
    var result: String? = null
    val input = EditText(activity).apply { id = R.id.reportText; setHint(R.string.social_report_hint) }
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.social_report_title)
        .setMessage(subtitle)
        .setView(input)
        .setPositiveButton(R.string.social_report_send) { _, _ -> result = input.text.toString() }
        .setNegativeButton(android.R.string.cancel, null)
        .setOnDismissListener { if (cont.isActive) cont.resume(result) }
        .show()
    cont.invokeOnCancellation { dialog.dismiss() }
}
