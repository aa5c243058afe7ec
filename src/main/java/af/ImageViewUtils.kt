package af

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.quarinex.horsescanner.R

/** Placeholders and progress spinners for image views. */
object ImageViewUtils {
    /** Shows the placeholder drawable (-1: the default image placeholder) until the image arrives. */
    @JvmStatic
    fun applyPlaceholder(view: ImageView, drawableRes: Int) {
        view.setImageResource(if (drawableRes == -1) R.drawable.ic_image_placeholder_24dp else drawableRes)
    }

    /** A running progress spinner in the given color (-1: the accent color). */
    @JvmStatic
    fun createProgressDrawable(context: Context, color: Int): Drawable =
        CircularProgressDrawable(context).apply {
            strokeWidth = 5f * context.resources.displayMetrics.density
            centerRadius = 24f * context.resources.displayMetrics.density
            setColorSchemeColors(if (color == -1) ContextCompat.getColor(context, R.color.colorAccent) else color)
            start()
        }
}
