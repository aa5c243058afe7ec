package ve

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quarinex.horsescanner.R
import com.quarinex.scanner.feedback.ResultFeedback
import com.quarinex.scanner.feedback.ResultFeedbackFalse
import com.quarinex.scanner.history.HistoryEntryManager

/**
 * One explanation of the result screen's feedback, shown by ResultExplanationActivity: a title and
 * a text that names the breeds involved.
 */
abstract class ExplanationFragment(private val titleRes: Int, private val textRes: Int) : Fragment() {

    protected val feedback: ResultFeedback?
        get() = arguments?.getSerializable(ARG_FEEDBACK) as ResultFeedback?

    /** The breeds the text names: the user's breeds for false feedback, otherwise the app's result. */
    protected open fun breedNames(): String {
        val fb = feedback
        if (fb is ResultFeedbackFalse) return fb.possibleBreeds.joinToString(", ") { it.getTitle() }
        val entry = fb?.historyEntryTimestamp?.let { HistoryEntryManager.getInstance().getByTimestamp(it) }
        return entry?.result?.bestGuess?.title ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_result_explanation, container, false)
        view.findViewById<TextView>(R.id.explanationTitle).setText(titleRes)
        view.findViewById<TextView>(R.id.explanationText).text = getString(textRes, breedNames())
        return view
    }

    companion object {
        const val ARG_FEEDBACK = "feedback"

        fun <F : Fragment> withFeedback(fragment: F, feedback: ResultFeedback?): F {
            fragment.arguments = Bundle().apply { putSerializable(ARG_FEEDBACK, feedback) }
            return fragment
        }
    }
}

/** The user named breeds the app does not know (yet). */
class FalseFeedbackExplanationFragment : ExplanationFragment(R.string.explanation_unknown_title, R.string.explanation_unknown_text) {
    companion object {
        @JvmStatic
        fun newInstance(feedback: ResultFeedback?): Fragment = withFeedback(FalseFeedbackExplanationFragment(), feedback)
    }
}

/** The user named several breeds: a mix. */
class MultipleMatchesFragment : ExplanationFragment(R.string.explanation_multiple_title, R.string.explanation_multiple_text) {
    companion object {
        @JvmStatic
        fun newInstance(feedback: ResultFeedback?): Fragment = withFeedback(MultipleMatchesFragment(), feedback)
    }
}

/** The user named one breed that the app knows. */
class ClosedWorldClassFragment : ExplanationFragment(R.string.explanation_closed_world_title, R.string.explanation_closed_world_text) {
    companion object {
        @JvmStatic
        fun newInstance(feedback: ResultFeedback?): Fragment = withFeedback(ClosedWorldClassFragment(), feedback)
    }
}

/** The user says the image shows no horse breed (a dog, a human, nothing ...). */
class ClosedWorldExplanationFragment : ExplanationFragment(R.string.explanation_open_world_title, R.string.explanation_open_world_text) {
    companion object {
        @JvmStatic
        fun newInstance(feedback: ResultFeedback?): Fragment = withFeedback(ClosedWorldExplanationFragment(), feedback)
    }
}

/** The user does not know the true breed: how to read the percentages. */
class TrueFeedbackFragment : ExplanationFragment(R.string.explanation_true_title, R.string.explanation_true_text) {
    companion object {
        @JvmStatic
        fun newInstance(feedback: ResultFeedback?): Fragment = withFeedback(TrueFeedbackFragment(), feedback)
    }
}
