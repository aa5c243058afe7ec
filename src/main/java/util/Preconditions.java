package util;

import android.net.Uri;

/** Argument checks that throw when a caller breaks its contract. */
public class Preconditions {
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static <T> T requireNotNull(T value, String name) {
        return checkNotNull(value, name + " must not be null");
    }

    /** The uri, which must be set and have a scheme (content:, file:, ...). */
    public static Uri checkUri(Uri uri) {
        checkNotNull(uri, "The uri must not be null");
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("Not a content or file uri: " + uri);
        }
        return uri;
    }

    public static String checkNotEmpty(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /** @throws IllegalArgumentException if the uri is null or does not point to content or a file */
    public static Uri checkImageUri(Uri uri) {
        return checkMediaUri(uri, "image");
    }

    public static Uri checkVideoUri(Uri uri) {
        return checkMediaUri(uri, "video");
    }

    private static Uri checkMediaUri(Uri uri, String kind) {
        String scheme = uri == null ? null : uri.getScheme();
        if (!"content".equals(scheme) && !"file".equals(scheme) && !"android.resource".equals(scheme)) {
            throw new IllegalArgumentException("Not a readable " + kind + " uri: " + uri);
        }
        return uri;
    }
}
