package imaging;

import android.graphics.Bitmap;

/** Copies, scales and converts bitmaps; a method returns its input where nothing needs to change. */
public final class BitmapUtils {
    /** The longest side of a stored full-size image. */
    private static final int MAX_HQ_SIDE = 2048;

    private BitmapUtils() {
    }

    /** The full-size image as stored: ARGB_8888, at most {@value #MAX_HQ_SIDE} pixels per side. */
    public static Bitmap normalize(Bitmap bitmap) {
        Bitmap resized = resize(bitmap, MAX_HQ_SIDE, MAX_HQ_SIDE);
        return prepare(resized, resized != bitmap);
    }

    /** A bitmap in ARGB_8888 that can be drawn from and cropped; the input is recycled if asked and copied. */
    public static Bitmap prepare(Bitmap bitmap, boolean recycleInput) {
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) return bitmap;
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (recycleInput) bitmap.recycle();
        return copy;
    }

    /** Scales down, keeping the aspect ratio, to fit into maxWidth x maxHeight. */
    public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        double factor = Math.min((double) maxWidth / bitmap.getWidth(), (double) maxHeight / bitmap.getHeight());
        if (factor >= 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) Math.round(bitmap.getWidth() * factor)),
                Math.max(1, (int) Math.round(bitmap.getHeight() * factor)), true);
    }

    /** A copy of its own, so the caller may recycle the given bitmap. */
    public static Bitmap copyForStorage(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
