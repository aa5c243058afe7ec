/*
 * Wraps a classification failure and derives its user-facing title, its description and its retry
 * and logging decisions from the cause. A ServerRequestFailed cause supplies these values, and any
 * other cause, or none, gets defaults.
 */
package com.quarinex.scanner.exceptions.classificationfailed;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailed;
import com.quarinex.scanner.exceptions.serverrequestfailed.ServerRequestFailedServerErrorOutdatedClient;

public class ClassificationFailed extends Exception{

    private static final long serialVersionUID = 2L;
    /**
     * Given by the creator and independent of isCauseRetryable, which asks the cause instead.
     */
    private boolean retryable;

    public ClassificationFailed(String description, Throwable cause, boolean retryable) {
        super(description, cause);
        this.retryable = retryable;
    }


    /**
     * Null when the cause is not a ServerRequestFailed, or when that cause itself has no
     * description.
     */
    public Integer getDescriptionResId() {
        if (getCause()!=null && getCause() instanceof ServerRequestFailed) {
            ServerRequestFailed cause = (ServerRequestFailed) getCause();
            return cause.getDescriptionResId();
        }
        return null;
    }


    /**
     * Uses the cause's title if it is a ServerRequestFailed with a non-null title, otherwise the
     * generic unexpected-error string.
     */
    public int getTitleResId() {
        if (getCause()!=null && getCause() instanceof ServerRequestFailed) {
            ServerRequestFailed cause = (ServerRequestFailed) getCause();
            if (cause.getTitleResId() != null) {
                return cause.getTitleResId();
            }
        }
        return R.string.an_unexpected_error_occurred;
    }


    /**
     * True for any cause other than ServerRequestFailed, including no cause at all.
     */
    public boolean isCauseRetryable() {
        if (getCause()!=null && getCause() instanceof ServerRequestFailed) {
            return ((ServerRequestFailed) getCause()).isRetryable();
        }
        return true;
    }

    public boolean isCauseOutdatedClient() {
        return getCause()!=null && getCause() instanceof ServerRequestFailedServerErrorOutdatedClient;
    }

    public boolean isRetryable() {
        return retryable;
    }

    /** Failed server requests (no connection, maintenance, ...) are expected and not reported as crashes. */
    public boolean shouldBeLogged() {
        return !(getCause() instanceof ServerRequestFailed);
    }

}
