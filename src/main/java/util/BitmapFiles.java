/*
 * Saves and loads bitmaps as image files. save compresses at quality 90 into a sibling ".tmp" file
 * and then renames it over the target. load decodes the whole file and turns read errors or
 * undecodable data into BitmapLoadingFailed.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quarinex.scanner.exceptions.BitmapLoadingFailed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Bitmaps kept as image files; the file extension picks the format. */
public final class BitmapFiles {
    private BitmapFiles() {
    }

    /** Writes the bitmap to a temporary file first, so the path never holds half an image. */
    public static void save(Bitmap bitmap, String path) {
        File file = new File(path);
        File tmp = new File(path + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            // compress reports failure by returning false rather than throwing, so that case
            // becomes an IOException and gets the same cleanup.
            if (!bitmap.compress(formatOf(path), 90, out)) throw new IOException("compress failed");
        } catch (IOException e) {
            tmp.delete();
            throw new IllegalStateException("Could not save the bitmap to " + path, e);
        }
        // Both save failures come out as the unchecked IllegalStateException, so callers need no
        // throws clause.
        if (!tmp.renameTo(file)) throw new IllegalStateException("Could not save the bitmap to " + path);
    }

    public static Bitmap load(String path) throws BitmapLoadingFailed {
        Bitmap bitmap = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new BitmapLoadingFailed("Could not load the bitmap from " + path, e);
        }
        // decodeStream returns null rather than throwing for data it cannot decode.
        if (bitmap == null) throw new BitmapLoadingFailed("Could not load the bitmap from " + path);
        return bitmap;
    }

    /**
     * Matching ignores case, so "A.PNG" gives PNG; any other extension, or none, falls back to
     * JPEG.
     */
    private static Bitmap.CompressFormat formatOf(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return Bitmap.CompressFormat.PNG;
        if (p.endsWith(".webp")) return Bitmap.CompressFormat.WEBP;
        return Bitmap.CompressFormat.JPEG;
    }
}
