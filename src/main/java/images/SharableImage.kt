/*
 * SharableImage draws the breed image, scaled to a fixed width, above the breed title and result
 * text on white. It writes the result as a PNG into the entry's history folder and keeps a
 * FileProvider uri to it. create must finish before uri() is called; isReady tells whether it has.
 */
package images

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import breeds.Breed
import com.quarinex.scanner.MainApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import results.HistoryRecord
import java.io.File
import java.io.FileOutputStream

/**
 * The picture a user shares: the breed image with the result text below it, stored as a PNG in
 * the cache and offered through the app's FileProvider.
 */
class SharableImage(
    private val activity: Activity,
    private val record: HistoryRecord,
    private val breed: Breed,
    private val resultText: String
) {
    private var uri: Uri? = null

    fun isReady() = uri != null

    fun uri(): Uri = uri ?: throw IllegalStateException("The sharable image has not been created yet.")

    fun mimeType() = "image/png"

    suspend fun create(image: Bitmap) = withContext(Dispatchers.IO) {
        val width = 1080
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 44f }
        val text = breed.getTitle() + "\n" + resultText
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width - 80)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
        // Keeps the aspect ratio: a 2000 by 1500 image gets 1080 * 1500 / 2000 = 810 pixels of
        // height. maxOf guards against a zero width.
        val imageHeight = width * image.height / maxOf(1, image.width)
        // The text is laid out 1000 pixels wide and shifted 40 pixels right, which leaves 40-pixel
        // margins on the sides. The extra 80 pixels give 40 above and 40 below the text.
        val bitmap = Bitmap.createBitmap(width, imageHeight + layout.height + 80, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(image, null, Rect(0, 0, width, imageHeight), null)
        canvas.translate(40f, imageHeight + 40f)
        layout.draw(canvas)
        // Kept beside the entry's own files, which the app's FileProvider serves.
        val dir = File(activity.filesDir, "history/${record.timestamp}").apply { mkdirs() }
        // The file name is fixed per entry, so creating the image again for the same record
        // overwrites it.
        val file = File(dir, "sharable_result.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Only the composed bitmap is recycled; the image passed in remains the caller's.
        bitmap.recycle()
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file.
        uri = FileProvider.getUriForFile(activity, MainApp.getAppPackageName() + ".fileprovider", file)
    }
}
