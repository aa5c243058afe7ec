package util

import base.LogTagProvider

/** Log tags under the names some callers use; see [LogTagProvider]. */
object LogTags {
    @JvmStatic fun tagFor(any: Any) = LogTagProvider.tagFor(any)
    @JvmStatic fun tagOf(any: Any) = LogTagProvider.tagFor(any)
    @JvmStatic fun forClass(any: Any) = LogTagProvider.tagFor(any)
    @JvmStatic fun forScope(any: Any) = LogTagProvider.tagFor(any)
}
