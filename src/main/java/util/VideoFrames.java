package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.quarinex.scanner.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Frames taken from the user's videos. */
public final class VideoFrames {
    private VideoFrames() {
    }

    /**
     * Takes maxFrames frames spread evenly over the first spanUs microseconds of the video. The
     * list always has maxFrames entries; a frame that can't be read is null.
     */
    public static ArrayList<Bitmap> extract(Uri uri, int maxFrames, int spanUs) {
        ArrayList<Bitmap> frames = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(MainApp.getAppContext(), uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long spanOfVideoUs = duration == null ? 0 : Math.min(spanUs, Long.parseLong(duration) * 1000);
            for (int i = 0; i < maxFrames; i++) {
                frames.add(retriever.getFrameAtTime(spanOfVideoUs * i / maxFrames, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
            }
        } catch (RuntimeException e) {
            Logger.error("VideoFrames", "Could not read the video " + uri + ": " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
        while (frames.size() < maxFrames) frames.add(null);
        // The retriever reads no motion-JPEG clip (the camera's): its JPEG frames, spread the same way, fill the gaps.
        List<byte[]> jpegs = frames.contains(null) ? jpegFrames(uri) : new ArrayList<>();
        for (int i = 0; i < maxFrames && !jpegs.isEmpty(); i++) {
            byte[] jpeg = jpegs.get(i * jpegs.size() / maxFrames);
            if (frames.get(i) == null) frames.set(i, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        }
        return frames;
    }

    /** The JPEG images of a motion-JPEG stream, each from its start-of-image to its end-of-image marker. */
    private static List<byte[]> jpegFrames(Uri uri) {
        List<byte[]> jpegs = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = MainApp.getAppContext().getContentResolver().openInputStream(uri)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException | RuntimeException e) {
            Logger.error("VideoFrames", "Could not read the video " + uri + ": " + e);
        }
        byte[] data = out.toByteArray();
        for (int i = 0, start = -1; i + 1 < data.length; i++) {
            if (data[i] != (byte) 0xFF) continue;
            if (data[i + 1] == (byte) 0xD8 && start < 0) start = i;
            else if (data[i + 1] == (byte) 0xD9 && start >= 0) {
                jpegs.add(Arrays.copyOfRange(data, start, i + 2));
                start = -1;
            }
        }
        return jpegs;
    }
}
