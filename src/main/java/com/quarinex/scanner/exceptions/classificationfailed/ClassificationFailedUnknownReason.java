package com.quarinex.scanner.exceptions.classificationfailed;

/**
 * Narrows the cause to Exception; otherwise it behaves like ClassificationFailed.
 */
public class ClassificationFailedUnknownReason extends ClassificationFailed {

    public ClassificationFailedUnknownReason(String description, Exception cause, boolean retryable) {
        super(description, cause, retryable);
    }

    /** The service could not be started; processInfo describes the app's process for the report. */
    public ClassificationFailedUnknownReason(String description, String processInfo) {
        super(description + " Process: " + processInfo, null, true);
    }

}
