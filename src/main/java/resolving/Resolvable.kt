package resolving

import android.os.Parcel
import android.os.Parcelable

/** A reference that can be put into an intent and turned back into its object (null when that is gone). */
interface Resolvable<out T> : Parcelable {
    suspend fun resolve(): T?
}

/** A resolvable whose object is [block] applied to this one's. Only for use in place: it can not be parcelled. */
fun <T, R> Resolvable<T>.then(block: suspend (T?) -> R?): Resolvable<R> = Mapped(this, block)

private class Mapped<T, R>(private val source: Resolvable<T>, private val block: suspend (T?) -> R?) : Resolvable<R> {
    override suspend fun resolve() = block(source.resolve())
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = throw UnsupportedOperationException("A mapped resolvable can not be parcelled")
}
