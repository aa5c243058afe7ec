/*
 * Marks a request that failed because of the internet connection: it has a title but no
 * description, and it is not retryable, so ClassificationFailed.isCauseRetryable yields false for
 * it.
 */
package com.quarinex.scanner.exceptions.serverrequestfailed;

import com.quarinex.horsescanner.R;

public class ServerRequestFailedNoInternet extends ServerRequestFailed {

    public ServerRequestFailedNoInternet(String description, Throwable cause) {
        super(description, cause);
    }

    @Override
    public Integer getDescriptionResId() {
        return null;
    }

    @Override
    public Integer getTitleResId() {
        return R.string.we_got_some_troubles_with_your_internet_connection;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
