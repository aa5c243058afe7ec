package af

import android.widget.ImageView
import com.bumptech.glide.Glide

/** Stops any image load into this view and empties it. */
fun ImageView.clear() {
    Glide.with(this).clear(this)
    setImageDrawable(null)
}
