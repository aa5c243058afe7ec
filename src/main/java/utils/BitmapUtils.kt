package utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

/** Bitmaps made from views. */
object BitmapUtils {
    /** Draws the view (at its laid-out size, at least 1x1) on a white bitmap. */
    @JvmStatic
    fun getBitmapFromView(view: View?): Bitmap {
        val bitmap = Bitmap.createBitmap(maxOf(1, view?.width ?: 1), maxOf(1, view?.height ?: 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view?.draw(canvas)
        return bitmap
    }
}
