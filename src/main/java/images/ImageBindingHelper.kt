package images

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.quarinex.horsescanner.R

/** Loads images from URLs into views. */
object ImageBindingHelper {
    /** Loads the URL into the view; without a URL the placeholder is shown. */
    @JvmStatic
    fun load(view: ImageView, url: String?) {
        if (url == null) view.setImageResource(R.drawable.ic_image_placeholder_24dp)
        else Glide.with(view).load(url).placeholder(R.drawable.ic_image_placeholder_24dp).into(view)
    }

    /** Shows the drawable resource in the view. */
    @JvmStatic
    fun applyDrawable(view: ImageView, @DrawableRes drawable: Int) = view.setImageResource(drawable)
}
