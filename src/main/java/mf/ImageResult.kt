package mf

import android.graphics.Bitmap
import android.net.Uri
import gf.BitmapSource

/** An image as a uri to load it from, or as its already decoded content. */
sealed class ImageResult {
    class UriResult(val value: Uri) : ImageResult()
    class BitmapResult(val value: Bitmap?) : ImageResult()
}

/** The uri of the image where it has one, else its decoded content. */
suspend fun BitmapSource<out Bitmap>.toUriOrResolve(): ImageResult =
    toUri()?.let { ImageResult.UriResult(it) } ?: ImageResult.BitmapResult(resolve())
