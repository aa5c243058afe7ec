/*
 * Shows one image full screen in a gesture-enabled view with rotation turned on. The image comes
 * from a parcelable image extra or, failing that, from a history entry named by a timestamp extra.
 * onCreate resolves the image first, because the placeholder, the background load and the caption
 * all depend on it. openLicenseActivity passes the same image on, but only when it carries a
 * license, and start is the entry point that builds the image-extra intent.
 */
package com.quarinex.scanner.activities

import af.HistoryEntryImage
import af.Image
import af.ImageViewUtils
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.alexvasilkov.gestures.views.GestureImageView
import com.quarinex.horsescanner.R
import com.quarinex.scanner.exceptions.BitmapLoadingFailed
import com.quarinex.scanner.history.HistoryEntryIntents
import base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageViewerActivity : BaseActivity(R.layout.activity_inner_image_viewer) {

    private lateinit var image: Image

    override val themeStyle: Int?
        get() = R.style.AppThemeBlack

    override fun hidesBottomNavigation() = false

    override val outerLayoutResId: Int
        get() = R.layout.activity_outer_base_rd2020

    override val hasToolbar: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val imageView = findViewById<GestureImageView>(R.id.mainImage)

        imageView.controller.settings.setRotationEnabled(true)

        // The image extra wins when present. Without it, a history-entry timestamp extra is
        // required, and an intent with neither makes onCreate throw IllegalArgumentException.
        this.image = intent.getParcelableExtra<Image>("com.quarinex.horsescanner.EXTRA_IMAGE") ?: run {
            if (!intent.hasExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP"))
                throw IllegalArgumentException("Neither an image nor an history entry (timestamp) have been provided for the ImageViewerActivity.")
            try {
                val entry = HistoryEntryIntents.parseHistoryEntryFromIntent(intent)
                return@run HistoryEntryImage(entry, getString(R.string.your_image))
            } catch (e: BitmapLoadingFailed) {
                // A bitmap load failure is rethrown unchecked, so creation fails instead of
                // opening a viewer with no image.
                throw RuntimeException("Could not load the history entry's hq image as the offline bitmap.", e)
            }
        }

        // The placeholder is set synchronously, so the view shows it while the load below runs.
        ImageViewUtils.applyPlaceholder(imageView, -1)

        // The load runs in lifecycleScope and is cancelled when the activity is destroyed. The
        // caption below is set without waiting for it.
        lifecycleScope.launch(Dispatchers.Main) {
            val progressDrawable = ImageViewUtils.createProgressDrawable(this@ImageViewerActivity, -1)
            this@ImageViewerActivity.image.loadInto(
                findViewById<GestureImageView>(R.id.mainImage),
                this@ImageViewerActivity,
                progressDrawable
            )
        }

        val description = findViewById<TextView>(R.id.textDescription)
        description.text = this.image.title
    }

    fun openLicenseActivity(view: View) {
        // Without a license this does nothing. With one, the image travels under the same extra
        // key that start uses.
        if (hasLicensedImage()) {
            val intent = Intent(this, LicenseActivity::class.java)
            intent.putExtra("com.quarinex.horsescanner.EXTRA_IMAGE", image)
            startActivity(intent)
        }
    }

    private fun hasLicensedImage(): Boolean {
        return image.license != null
    }

    companion object {

        /**
         * This always sends the image extra, so the history-entry path is reached only by intents
         * built elsewhere.
         */
        fun start(ctx: Context, image: Image) {
            val intent = Intent(ctx, ImageViewerActivity::class.java)
            intent.putExtra("com.quarinex.horsescanner.EXTRA_IMAGE", image)
            ctx.startActivity(intent)
        }
    }
}
