package util

/** A value that may itself be null, to tell "set to null" apart from "not set" (a null holder). */
data class ValueHolder<T>(val value: T) {
    companion object {
        @JvmStatic fun <T> of(value: T) = ValueHolder(value)
    }
}
