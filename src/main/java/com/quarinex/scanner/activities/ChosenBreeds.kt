package com.quarinex.scanner.activities

import com.quarinex.scanner.history.HistoryEntry

/**
 * The breeds a new post names: none or manual ones before any recognition ([Unset]), a recognition running
 * ([Pending]) or without result ([Unrecognized]), the recognised ones of a history entry ([Entry]), or the
 * user's own choice replacing them ([Breeds]).
 */
sealed class ChosenBreeds {
    abstract fun breeds(): List<String>
    /** Whether the automatic recognition is on (the switch's state). */
    abstract fun canRecognize(): Boolean
    open fun canAddBreed(): Boolean = true
    /** Whether the user may turn the automatic recognition on or off. */
    open fun isRecognitionToggleable(): Boolean = true
    open fun withBreeds(breeds: List<String>): ChosenBreeds = Unset(breeds)
    fun withEntry(entry: HistoryEntry): ChosenBreeds = fromHistoryEntry(entry)

    data class Unset(val breeds: List<String>) : ChosenBreeds() {
        override fun breeds() = breeds
        override fun canRecognize() = false
    }

    object Pending : ChosenBreeds() {
        override fun breeds() = emptyList<String>()
        override fun canRecognize() = true
        override fun canAddBreed() = false
        override fun isRecognitionToggleable() = false
        override fun withBreeds(breeds: List<String>) = this
    }

    object Unrecognized : ChosenBreeds() {
        override fun breeds() = emptyList<String>()
        override fun canRecognize() = false
        override fun isRecognitionToggleable() = false
    }

    data class Entry(val entry: HistoryEntry) : ChosenBreeds() {
        override fun breeds() = listOfNotNull(entry.result?.bestGuess?.breedKey)
        override fun canRecognize() = true
        override fun withBreeds(breeds: List<String>) = chosen(entry, breeds)
    }

    data class Breeds(val entry: HistoryEntry, val breeds: List<String>) : ChosenBreeds() {
        override fun breeds() = breeds
        override fun canRecognize() = false
        override fun withBreeds(breeds: List<String>) = chosen(entry, breeds)
    }

    companion object {
        /** The entry's recognised breeds, or [Unrecognized] when it recognised none. */
        fun fromHistoryEntry(entry: HistoryEntry): ChosenBreeds =
            if (entry.hasResult() && !entry.result.isNothing) Entry(entry) else Unrecognized

        /** The user's choice for the entry: chosen breeds equal to the entry's own result are that result. */
        private fun chosen(entry: HistoryEntry, breeds: List<String>): ChosenBreeds =
            Entry(entry).takeIf { it.breeds() == breeds } ?: Breeds(entry, breeds)
    }
}
