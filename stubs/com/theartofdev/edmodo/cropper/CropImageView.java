// Replacement for Android-Image-Cropper (not served on Maven Central): the crop result type.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
