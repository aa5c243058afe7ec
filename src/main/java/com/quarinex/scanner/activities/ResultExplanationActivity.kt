/*
 * Shows an explanation screen for a scan result feedback that arrives in the launching intent.
 * Launcher.start puts the feedback into an intent extra. onCreate reads it back, picks one of five
 * explanation fragments from its type and fields, and places that fragment in contentContainer
 * through replaceContent. Each fragment receives the same feedback object through its newInstance.
 */
package com.quarinex.scanner.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.quarinex.horsescanner.R
import com.quarinex.scanner.feedback.ResultFeedback
import com.quarinex.scanner.feedback.ResultFeedbackFalse
import com.quarinex.scanner.feedback.TrueResultFeedback
import base.BaseActivity
import ve.ClosedWorldClassFragment
import ve.ClosedWorldExplanationFragment
import ve.FalseFeedbackExplanationFragment
import ve.MultipleMatchesFragment
import ve.TrueFeedbackFragment

class ResultExplanationActivity :
    BaseActivity(R.layout.activity_inner_result_explanation) {

    /**
     * Set in onCreate from the intent extra before any show method runs, because every show method
     * passes it on to its fragment.
     */
    private var feedback: ResultFeedback? = null
    private var container: ViewGroup? = null

    override val outerLayoutResId: Int
        get() = R.layout.activity_outer_base_rd2020

    override val themeStyle: Int?
        get() = R.style.AppThemeGray

    override val isAdsEnabled: Boolean
        get() = true

    private object RegularKeys {
        const val EXTRA_FEEDBACK = "EXTRA_FEEDBACK"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        container = findViewById(R.id.contentContainer)
        // The non-null cast throws if the extra is missing or is not a ResultFeedback.
        feedback = intent.getSerializableExtra(RegularKeys.EXTRA_FEEDBACK) as ResultFeedback

        // Runs only on first creation. After a configuration change the fragment manager restores
        // the fragment it already holds, and replacing it here would discard its state.
        if (savedInstanceState == null) {
            // The order of checks decides the case. An unknown breed wins first, then more than
            // one candidate, and only then is the single first candidate inspected. For example, a
            // known breed with two candidates shows MultipleMatchesFragment whatever their
            // closed-world flags are. Feedback of any other type adds no fragment.
            when (val fb = feedback) {
                is ResultFeedbackFalse ->
                    when {
                        !fb.isBreedIsKnown -> showFalseFeedback()
                        fb.possibleBreeds.size > 1 -> showMultipleMatches()
                        fb.possibleBreeds[0].isClosedWorldClass -> showClosedWorldClass()
                        else -> showClosedWorldExplanation()
                    }
                is TrueResultFeedback -> showTrueFeedback()
            }
        }
    }

    private fun showClosedWorldExplanation() {
        replaceContent(ClosedWorldExplanationFragment.newInstance(feedback))
    }

    private fun showMultipleMatches() {
        replaceContent(MultipleMatchesFragment.newInstance(feedback))
    }

    private fun showClosedWorldClass() {
        replaceContent(ClosedWorldClassFragment.newInstance(feedback))
    }

    private fun showTrueFeedback() {
        replaceContent(TrueFeedbackFragment.newInstance(feedback))
    }

    private fun showFalseFeedback() {
        replaceContent(FalseFeedbackExplanationFragment.newInstance(feedback))
    }

    /**
     * replace removes any fragment already in contentContainer. commit is asynchronous, so the new
     * fragment appears after the current main-thread work finishes.
     */
    private fun replaceContent(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.contentContainer, fragment)
            .commit()
    }

    companion object Launcher {
        /**
         * The feedback goes in as a Serializable extra under the key that onCreate reads.
         */
        fun start(context: Context, feedback: ResultFeedback) {
            val intent = Intent(context, ResultExplanationActivity::class.java)
            intent.putExtra(RegularKeys.EXTRA_FEEDBACK, feedback)
            context.startActivity(intent)
        }
    }
}
