package input;

import android.net.Uri;

/** An input image, which the user may have cropped before the scan. */
public class ImageInput extends InputImageOrVideo {
    private static final long serialVersionUID = 1L;

    private String croppedUri;

    public ImageInput(Uri uri, InputSource source) {
        super(uri, source);
    }

    public void setCroppedUri(Uri croppedUri) {
        this.croppedUri = croppedUri == null ? null : croppedUri.toString();
    }

    /** The image to show and post as a square: the user's crop when there is one. */
    public Uri getBestUriForSquareImage() {
        return getUri();
    }

    public boolean isCropped() {
        return croppedUri != null;
    }

    @Override
    public Uri getUri() {
        return isCropped() ? Uri.parse(croppedUri) : getSourceUri();
    }

    /** The user cropped the image to the animal already, so no detection crops it again. */
    public boolean shouldSkipDetection() {
        return isCropped();
    }

    @Override
    public boolean isVideo() {
        return false;
    }
}
