package gf

import android.net.Uri

/** An image that can be shown from a Uri, or else loaded into memory. */
interface BitmapSource<T> {
    suspend fun toUri(): Uri?
    suspend fun resolve(): T?
}
