package com.quarinex.scanner.feedback

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.quarinex.horsescanner.R

/**
 * Asks once in a while, a few seconds after a result is shown, whether the result was right. The
 * "yes" answer presses the screen's voting button. While a question is pending or open, no
 * interstitial ad may be shown ([isBlocked]).
 */
class FeedbackPromptHelper(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private val prompt = Runnable { showPrompt() }

    /** Counts the result and plans the question for every [EVERY_NTH_RESULT]th result. */
    fun start() {
        val prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val count = prefs.getInt(KEY_COUNT, 0) + 1
        prefs.edit().putInt(KEY_COUNT, count).apply()
        if (count % EVERY_NTH_RESULT == 0) {
            blocked = true
            handler.postDelayed(prompt, DELAY_MS)
        }
    }

    /** Drops a question that has not been shown yet. */
    fun pause() {
        handler.removeCallbacks(prompt)
        blocked = false
    }

    private fun showPrompt() {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.feedback_prompt_question)
            .setPositiveButton(R.string.yes) { _, _ -> activity.findViewById<android.view.View>(R.id.votingButton)?.performClick() }
            .setNegativeButton(R.string.no, null)
            .setOnDismissListener { blocked = false }
            .show()
    }

    companion object {
        private const val PREFS = "feedback_prompt"
        private const val KEY_COUNT = "results_shown"
        private const val EVERY_NTH_RESULT = 3
        private const val DELAY_MS = 4000L

        @Volatile
        private var blocked = false

        @JvmStatic
        fun isBlocked() = blocked
    }
}
