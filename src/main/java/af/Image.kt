package af

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.widget.ImageView

/** A picture that can be shown full screen (breed image, scanned image); passed between screens as a Parcelable. */
abstract class Image : Parcelable {
    abstract val title: String
    open val license: Any? get() = null

    /** Reads the picture; blocking, so call it off the main thread. Null when it can't be read. */
    abstract fun loadBitmap(): Bitmap?

    /** Shows the placeholder now and the picture once it has been read in the background. */
    fun loadInto(target: ImageView, context: Context, placeholder: Drawable?) {
        placeholder?.let { target.setImageDrawable(it) }
        Thread {
            val bitmap = try { loadBitmap() } catch (e: Exception) { null }
            if (bitmap != null) target.post { target.setImageBitmap(bitmap) }
        }.start()
    }

    override fun describeContents() = 0
}
