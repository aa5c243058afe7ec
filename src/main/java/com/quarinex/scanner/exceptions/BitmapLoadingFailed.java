package com.quarinex.scanner.exceptions;

/** A bitmap could not be read from its file or uri. */
public class BitmapLoadingFailed extends Exception {
    private static final long serialVersionUID = 1L;

    public BitmapLoadingFailed(String message) {
        super(message);
    }

    public BitmapLoadingFailed(String message, Throwable cause) {
        super(message, cause);
    }
}
