/*
 * Marks a failure reported by or at the server. It has neither a title nor a description, so
 * ClassificationFailed shows its generic unexpected-error title, and it is retryable.
 */
package com.quarinex.scanner.exceptions.serverrequestfailed;

public class ServerRequestFailedServerError extends ServerRequestFailed {

    /**
     * Stays null when the single-argument constructor is used.
     */
    private String serverMessage = null;

    public ServerRequestFailedServerError(String description) {
        super(description);
    }

    public ServerRequestFailedServerError(String description, String serverMessage) {
        super(description);
        this.serverMessage = serverMessage;
    }

    public ServerRequestFailedServerError(String description, Throwable cause, String serverMessage) {
        super(description, cause);
        this.serverMessage = serverMessage;
    }

    @Override
    public Integer getDescriptionResId() {
        return null;
    }

    @Override
    public Integer getTitleResId() {
        return null;
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    public String getServerMessage() {
        return serverMessage;
    }
}
