/*
 * Shows a user image inside a bordered badge, with a placeholder when no image is shown.
 * setupViews adds the user border and sizes the centred image as a fraction of the badge.
 * showResolvable and its lifecycle and social-user wrappers resolve an image source in a
 * coroutine, then pass the result to showUri or showBitmap. Each launched job is kept in
 * pendingJobs, so cancelPendingJobs or resetToPlaceholder can stop loads that would otherwise
 * overwrite a later image.
 */
package com.quarinex.scanner.gui

import af.clear
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import com.quarinex.horsescanner.R
import com.quarinex.scanner.persisting.database.DownloadResourceNotFound
import social.SocialUser
import gf.BitmapSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import mf.ImageResult
import mf.toUriOrResolve
import base.LogTagProvider
import util.Logger
import pe.NetworkConstants

class UserBadgeIcon(context: Context?, attrs: AttributeSet?) : BaseBadgeIcon(context, attrs) {

    /**
     * Holds the jobs launched by showResolvable; finished jobs stay here until cancelPendingJobs
     * clears the list.
     */
    private val pendingJobs = mutableListOf<Job>()

    override fun getLayoutResource() = R.layout.badge_icon_basic

    /**
     * Cancels any pending async image resolve/load jobs started via [showResolvable]
     * or [showResolvableWithLifecycle].
     */
    fun cancelPendingJobs() {
        pendingJobs.forEach { it.cancel() }
        pendingJobs.clear()
    }

    /** Cancels any pending loads and clears the shown image, falling back to the placeholder. */
    fun resetToPlaceholder() {
        // Cancelling first keeps a still-running load from replacing the placeholder after it is
        // set.
        cancelPendingJobs()
        clearImage()
        centeredImageView.setImageResource(placeholderResource)
    }

    override fun setupViews(context: Context) {
        super.setupViews(context)
        findViewById<ImageView>(R.id.border).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.badge_icon_user_border))

        val badgeIcon: ConstraintLayout = findViewById(R.id.badgeIcon)
        val value = TypedValue()
        resources.getValue(R.dimen.badge_icon_user_image_diameter, value, true)
        val imageDiameter = value.float
        val constraintSet = ConstraintSet()
        constraintSet.clone(badgeIcon)
        // The float is used as a percent of the badge layout: for example 0.8 makes the image 80%
        // of its width and height.
        constraintSet.constrainPercentWidth(R.id.centeredImage, imageDiameter)
        constraintSet.constrainPercentHeight(R.id.centeredImage, imageDiameter)
        constraintSet.applyTo(badgeIcon)
    }

    override fun getPlaceholderResource() = R.drawable.user_placeholder

    // ---------------- ON SHOW -----------------

    fun clearCenteredImage() {
        this.centeredImageView.clear()
    }

    /**
     * Resolves [imageResolver] asynchronously and displays the result. The resolve/show call is
     * launched in the given [scope]; the job is registered so that [cancelPendingJobs] can
     * cancel it.
     */
    fun showResolvable(imageResolver: BitmapSource<Bitmap>, scope: CoroutineScope) {
        // Clearing before the launch means the previous image does not stay visible while the new
        // one resolves.
        clearImage()
        val job = scope.launch {
            try {
                // On timeout, withTimeout throws a cancellation exception, which ends the job
                // quietly instead of reaching the catch below.
                withTimeout(NetworkConstants.MAX_DOWNLOAD_TIME_IN_MS.toLong()) {
                    // A null bitmap result shows nothing and leaves the image cleared.
                    when (val image = imageResolver.toUriOrResolve()) {
                        is ImageResult.UriResult -> showUri(image.value)
                        is ImageResult.BitmapResult -> image.value?.let { showBitmap(it) }
                    }
                }
            } catch (e: DownloadResourceNotFound) {
                // Only a missing resource is logged; any other exception goes on to the scope.
                Logger.logException(LogTagProvider.tagFor(this@UserBadgeIcon), e)
            }
        }
        pendingJobs.add(job)
    }

    fun showResolvableWithLifecycle(imageResolver: BitmapSource<Bitmap>, lifecycle: Lifecycle) {
        // lifecycle.coroutineScope also cancels the job when the lifecycle is destroyed.
        showResolvable(imageResolver, lifecycle.coroutineScope)
    }

    /**
     * Returns null and neither clears nor loads anything when the user has no image source.
     */
    fun showSocialUserImage(socialUser: SocialUser, lifecycle: Lifecycle): Unit? =
        socialUser.getImage(context)?.let {
            showResolvableWithLifecycle(it, lifecycle)
        }

    fun showBitmap(bitmap: Bitmap) {
        setBadgeDrawable(BitmapDrawable(context.resources, bitmap))
    }

    fun showUri(bitmapURI: Uri) {
        setImageUri(bitmapURI)
    }
}
