package com.quarinex.scanner.ai.siwalu

import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import data.RecognitionList

/**
 * The texts of the result screen, chosen by the result type.
 */
object ResultTextHelper {

    private fun name(list: RecognitionList) = list.mostSimilarClosedWorldForHumanOrBestGuess().breed().getTitle()

    /** Each recognition with its confidence, e.g. "Arabian 72.0% match, Haflinger 20.0% match". */
    @JvmStatic
    fun summary(list: RecognitionList): CharSequence =
        list.joinToString(", ") { it.breed().getTitle() + " " + it.getConfidenceStringExtended() }

    /** A one-line verdict, or null when there is nothing to say (nothing recognized). */
    @JvmStatic
    fun headline(list: RecognitionList): CharSequence? {
        val res = when (list.resultType()) {
            ResultType.CW_PURE_BREED -> R.string.result_headline_pure
            ResultType.CW_PURE_BREED_ALMOST -> R.string.result_headline_almost
            ResultType.CW_MIXED_BREED_WITH_MAJOR -> R.string.result_headline_major
            ResultType.CW_MIXED_BREED_WITHOUT_MAJOR -> R.string.result_headline_mixed
            ResultType.OW_HUMAN_WITH_SIMILAR_CW -> R.string.result_headline_human_similar
            ResultType.OW_HUMAN -> R.string.result_headline_human
            ResultType.OW_OTHER -> R.string.result_headline_other
            ResultType.OW_NOTHING, null -> return null
        }
        return MainApp.getAppContext().getString(res, name(list))
    }

    /** The explanation under the headline, or null for "nothing". A plain String (the result screen casts it). */
    @JvmStatic
    fun breedText(list: RecognitionList): String? {
        val best = list.mostSimilarClosedWorldForHumanOrBestGuess()
        val percent = best.getConfidence() * 100
        val res = when (list.resultType()) {
            ResultType.CW_PURE_BREED, ResultType.CW_PURE_BREED_ALMOST -> R.string.result_text_pure
            ResultType.CW_MIXED_BREED_WITH_MAJOR, ResultType.CW_MIXED_BREED_WITHOUT_MAJOR -> R.string.result_text_mixed
            ResultType.OW_HUMAN_WITH_SIMILAR_CW -> R.string.result_text_human_similar
            ResultType.OW_HUMAN, ResultType.OW_OTHER -> R.string.result_text_other
            ResultType.OW_NOTHING, null -> return null
        }
        return MainApp.getAppContext().getString(res, name(list), percent)
    }
}
