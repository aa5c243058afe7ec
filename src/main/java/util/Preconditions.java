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

    public static String checkNotEmpty(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
