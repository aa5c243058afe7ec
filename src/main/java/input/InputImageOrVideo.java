package input;

import android.net.Uri;

import java.io.Serializable;

/**
 * One image or video the user gave for a scan. It is stored with its history entry, so the Uri is
 * kept as a string.
 */
public abstract class InputImageOrVideo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sourceUri;
    private final InputSource source;

    protected InputImageOrVideo(Uri sourceUri, InputSource source) {
        this.sourceUri = sourceUri.toString();
        this.source = source;
    }

    /** The uri to read the media from (for an image cropped by the user, the cropped one). */
    public Uri getUri() {
        return getSourceUri();
    }

    /** The uri of the original media. */
    public Uri getSourceUri() {
        return Uri.parse(sourceUri);
    }

    public InputSource getSource() {
        return source;
    }

    public abstract boolean isVideo();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getUri().equals(((InputImageOrVideo) o).getUri())
                && source == ((InputImageOrVideo) o).source;
    }

    @Override
    public int hashCode() {
        return getUri().hashCode();
    }
}
