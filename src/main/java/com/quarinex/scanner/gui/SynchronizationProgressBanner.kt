package com.quarinex.scanner.gui

import android.content.Context
import android.util.AttributeSet

import com.quarinex.horsescanner.R

import mf.get

/**
 * A banner that is shown when a synchronization is in progress.
 */
class SynchronizationProgressBanner(context: Context, attrs: AttributeSet?) :
    BannerView(context, attrs) {

    /**
     * The ellipsis is appended here, not in the string resource. The text is resolved once when
     * the banner is constructed.
     */
    override val bannerText: String =
        R.string.synchronization_in_progress.get() + "..."

    override val showProgressBar: Boolean = true

    init {
        // Runs after the overridden properties are set, so initViews sees their values.
        initViews()
    }
}
