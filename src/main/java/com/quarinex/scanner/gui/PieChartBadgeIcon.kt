package com.quarinex.scanner.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.quarinex.horsescanner.R
import com.quarinex.scanner.ai.siwalu.ClassificationResult2
import data.RecognitionList
import history.HistoryEntryResolverFactory
import java.io.File

/**
 * A round image with a result ring around it: the ring is a pie chart that shows one recognition's
 * share (or all recognitions), and a colored line under the image repeats that recognition's color.
 */
open class PieChartBadgeIcon(context: Context?, attrs: AttributeSet?) : FrameLayout(context!!, attrs) {

    val pieChart = ResultPieChart(context, null)
    val centeredImageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val coloredCenterLine = View(context)
    val glideRequestBuilder: RequestBuilder<Drawable> = Glide.with(context!!.applicationContext).asDrawable()

    open val placeholderResource: Int
        get() = R.drawable.ic_image_placeholder_24dp

    init {
        addView(pieChart, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(centeredImageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(coloredCenterLine, LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        centeredImageView.clipToOutline = true
        centeredImageView.setImageResource(placeholderResource)
    }

    /** Keeps the image inside the ring (75% of the badge) and the line below it. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val size = (minOf(w, h) * 0.75f).toInt()
        centeredImageView.layoutParams = LayoutParams(size, size, Gravity.CENTER)
        coloredCenterLine.layoutParams = LayoutParams(size / 2, maxOf(2, h / 30), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        post { requestLayout() }
    }

    /** Loads through [glideRequestBuilder], so that it replaces a pending load of the placeholder. */
    fun setImageURI(uri: Uri?) = glideRequestBuilder.load(uri).into(centeredImageView)

    /** Shows the stored image file, or the placeholder when there is none. */
    fun showCroppedBitmap(path: String?) {
        if (path != null && File(path).exists()) glideRequestBuilder.load(File(path)).into(centeredImageView)
        else centeredImageView.setImageResource(placeholderResource)
    }

    fun showClassificationResult(index: Int, result: ClassificationResult2, animate: Boolean) =
        showRecognitions(index, HistoryEntryResolverFactory.toRecognitions(result), animate)

    /** Draws the ring for the recognition at this index and colors the line like its slice. */
    fun showRecognitions(index: Int, recognitions: RecognitionList, animate: Boolean) {
        val color = pieChart.getSliceColor(index, recognitions, animate)
        coloredCenterLine.setBackgroundColor(color)
        coloredCenterLine.visibility = View.VISIBLE
    }
}
