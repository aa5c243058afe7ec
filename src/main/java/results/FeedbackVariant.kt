package results

/** How the user judged a result: right, wrong, or unsure. */
sealed class FeedbackVariant {
    object Positive : FeedbackVariant()
    object Negative : FeedbackVariant()
    object Neutral : FeedbackVariant()
}
