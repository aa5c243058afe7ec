package com.quarinex.scanner.activities

import android.app.Activity
import android.graphics.Bitmap
import breeds.BreedImageLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget

/** Reads the breed image (blocking). */
internal fun BreedImageLoader.load(useCache: Boolean): Bitmap? = loadBitmap()

/** Loads the breed image into the target through Glide, bound to the activity's lifecycle. */
internal fun BreedImageLoader.loadInto(activity: Activity, target: BitmapImageViewTarget) {
    Glide.with(activity).asBitmap().load(imageUrl).into(target)
}
