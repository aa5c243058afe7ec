package com.quarinex.scanner.gui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View

import com.quarinex.horsescanner.R
import com.quarinex.scanner.ai.siwalu.ResultType
import com.quarinex.scanner.history.HistoryEntry

import results.HistoryRecord
import gf.BitmapSource
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pe.NetworkConstants

/**
 * This class provides an icon that shows the result of a recognition.
 */
class ResultBadgeIcon(
    context: Context?,
    attrs: AttributeSet?
) : PieChartBadgeIcon(context, attrs) {


    private suspend fun loadImageWithGlide(bitmapSource: BitmapSource<Bitmap>) {
        // Try showing the image from the path first to avoid having to load the bitmap into memory.
        val didLoadfromPath = withTimeoutOrNull(NetworkConstants.MAX_DOWNLOAD_TIME_IN_MS.toLong()) {
            val path = bitmapSource.toUri()
            if (path != null) {
                super.setImageURI(path)
                true
            } else {
                false
            }
        } ?: false
        if (didLoadfromPath) return

        // Loading from path failed. Load the image in memory here.
        val bitmap = withTimeoutOrNull(NetworkConstants.MAX_DOWNLOAD_TIME_IN_MS.toLong()) {
            bitmapSource.resolve()
        }
        if (bitmap != null) {
            glideRequestBuilder.load(bitmap).into(centeredImageView)
        }
    }

    fun showHistoryEntry(historyEntry: HistoryEntry, animate: Boolean) {
        when (val historyResult = historyEntry.result) {
            null -> {
                // No recognition result yet.
                centeredImageView.setImageResource(R.drawable.ic_image_placeholder_24dp)
            }

            else -> {
                // There is a recognition result. Show it.
                showCroppedBitmap(historyEntry.bitmapCroppedPath)
                when (historyResult.type) {
                    // For these two types, the pie chart replaces the badge and the centre line is
                    // hidden.
                    ResultType.CW_MIXED_BREED_WITHOUT_MAJOR,
                    ResultType.OW_HUMAN_WITH_SIMILAR_CW -> {
                        // Show the pie chart instead of the default badge view.
                        pieChart.setResult(historyResult, animate)
                        coloredCenterLine.visibility = View.GONE
                    }
                    else -> {
                        // Show the recognition in the default recognition badge view.
                        showClassificationResult(0, historyResult, animate)
                    }
                }
            }
        }
    }

    private fun applyPlaceholder() {
        glideRequestBuilder.load(placeholderResource).into(
            centeredImageView
        )
    }

    /**
     * coroutineScope returns only after the launched image load finishes. The chart or badge is
     * set up meanwhile.
     */
    suspend fun showResult(historyRecord: HistoryRecord, animate: Boolean) = coroutineScope {
        // Drawn first so the previous image is not shown while the new one loads.
        applyPlaceholder()
        when (val results = historyRecord.recognitions) {
            null -> {
                // No recognition result yet.
                centeredImageView.setImageResource(R.drawable.ic_image_placeholder_24dp)
            }

            else -> {
                // There is a recognition result. Show it.
                this.launch {
                    val croppedBitmapResolver = historyRecord.imageCropped()
                    // Without a cropped image, the placeholder stays.
                    if (croppedBitmapResolver != null) {
                        loadImageWithGlide(croppedBitmapResolver)
                    }
                }

                when (results.resultType()) {
                    ResultType.CW_MIXED_BREED_WITHOUT_MAJOR,
                    ResultType.OW_HUMAN_WITH_SIMILAR_CW -> {
                        // Show the pie chart instead of the default badge view.
                        pieChart.setRecognitions(results, animate)
                        coloredCenterLine.visibility = View.GONE
                    }
                    else -> {
                        // Show the recognition in the default recognition badge view.
                        showRecognitions(0, results, animate)
                    }
                }
            }
        }
    }
}
