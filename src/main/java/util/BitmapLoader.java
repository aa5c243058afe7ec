/*
 * Decodes an image from a uri in two passes, each on a fresh stream from the content resolver. The
 * first pass reads only the size, and the second decodes with a power-of-two subsample chosen from
 * that size. Any failure comes out as BitmapLoadingFailed.
 */
package util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.quarinex.scanner.MainApp;
import com.quarinex.scanner.exceptions.BitmapLoadingFailed;

import java.io.BufferedInputStream;
import java.io.InputStream;

/** Reads the user's images from their uris. */
public final class BitmapLoader {
    /** Larger images are read subsampled, so their sides stay below twice this. */
    private static final int MAX_SIDE = 2048;

    private BitmapLoader() {
    }

    public static Bitmap load(Uri uri) throws BitmapLoadingFailed {
        ContentResolver resolver = MainApp.getAppContext().getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = new BufferedInputStream(resolver.openInputStream(uri))) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // For example, a 9000-pixel side gives 9000 and then 4500, both at least 4096, so
            // inSampleSize becomes 4 and the side decodes to about 2250.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize >= 2 * MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = new BufferedInputStream(resolver.openInputStream(uri))) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) throw new BitmapLoadingFailed("Not an image: " + uri);
            return bitmap;
        } catch (BitmapLoadingFailed e) {
            throw e;
        } catch (Exception e) {
            throw new BitmapLoadingFailed("Could not read the image " + uri, e);
        }
    }
}
