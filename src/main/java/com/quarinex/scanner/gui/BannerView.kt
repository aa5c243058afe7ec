package com.quarinex.scanner.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A one-line banner: a text, optionally after a small progress bar. Subclasses call [initViews] from their
 * init block, once [bannerText] and [showProgressBar] are set.
 */
abstract class BannerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    abstract val bannerText: String
    open val showProgressBar: Boolean = false

    fun initViews() {
        removeAllViews()
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        if (showProgressBar) addView(ProgressBar(context, null, android.R.attr.progressBarStyleSmall))
        addView(TextView(context).apply {
            text = bannerText
            setPadding(padding, 0, 0, 0)
        })
    }
}
