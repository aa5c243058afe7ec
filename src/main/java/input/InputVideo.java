package input;

import android.net.Uri;

/** An input video; its frames are scanned. */
public class InputVideo extends InputImageOrVideo {
    private static final long serialVersionUID = 1L;

    public InputVideo(Uri uri, InputSource source) {
        super(uri, source);
    }

    @Override
    public boolean isVideo() {
        return true;
    }
}
