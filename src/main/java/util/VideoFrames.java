package util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.quarinex.scanner.MainApp;

import java.util.ArrayList;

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
        return frames;
    }
}
