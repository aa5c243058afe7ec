package base

/** The log tag of an object: the simple name of its class (or the string itself for a string). */
object LogTagProvider {
    @JvmStatic fun tagFor(any: Any): String = when (any) {
        is String -> any
        is Class<*> -> any.simpleName
        else -> any.javaClass.simpleName.ifEmpty { any.javaClass.name.substringAfterLast('.') }
    }
}

val Any.LOG_TAG: String get() = LogTagProvider.tagFor(this)
val Any.logTag: String get() = LogTagProvider.tagFor(this)
fun Any.logTag(): String = LogTagProvider.tagFor(this)
val Any.tag: String get() = LogTagProvider.tagFor(this)
fun Any.tag(): String = LogTagProvider.tagFor(this)
@JvmName("logTagOf")
fun Any.getLogTag(): String = LogTagProvider.tagFor(this)
