package com.quarinex.scanner.exceptions.classificationfailed;

/**
 * The offline model files are missing or cannot be loaded. Not retryable as is: the files are downloaded again, and
 * meanwhile the user may switch the offline mode off.
 */
public class ClassificationFailedBrokenModelFiles extends ClassificationFailed {

    public ClassificationFailedBrokenModelFiles(String description, Exception cause) {
        super(description, cause, false);
    }
}
