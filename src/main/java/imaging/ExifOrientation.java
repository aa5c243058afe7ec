package imaging;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.quarinex.scanner.MainApp;

import java.io.IOException;
import java.io.InputStream;

/** Turns images the way their camera's EXIF orientation says. */
public final class ExifOrientation {
    private ExifOrientation() {
    }

    /**
     * The bitmap turned upright; the input itself when it already is. The input is recycled when
     * asked and a turned copy was made.
     *
     * @throws IOException if the image at the uri can't be read
     */
    public static Bitmap applyOrientation(Bitmap bitmap, Uri uri, boolean recycleInput) throws IOException {
        int orientation;
        try (InputStream in = MainApp.getAppContext().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Can not open " + uri);
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
            default: return bitmap;
        }
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (recycleInput && turned != bitmap) bitmap.recycle();
        return turned;
    }
}
