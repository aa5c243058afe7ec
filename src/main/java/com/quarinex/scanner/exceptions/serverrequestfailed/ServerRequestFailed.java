package com.quarinex.scanner.exceptions.serverrequestfailed;

/**
 * Subclasses supply string resource ids for a title and a description, with null meaning none, and
 * whether a retry makes sense. ClassificationFailed reads these from its cause.
 */
public abstract class ServerRequestFailed extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerRequestFailed(String description) {
        super(description);
    }

    public ServerRequestFailed(String description, Throwable cause) {
        super(description, cause);
    }

    /**
     * Returns the id of the, from the class, predefined description. If for the current Exception is no
     * description available, <code>null</code> gets returned.
     *
     * @return the description respective the id of the description or null.
     */
    public abstract Integer getDescriptionResId();

    /**
     * Returns the title(id) of the exception. This is a short description of the exception.
     *
     * @return the title of the exception respective the id of the title or null.
     */
    public abstract Integer getTitleResId();

    /**
     * @return true if the failed request may be retried, false otherwise.
     */
    public abstract boolean isRetryable();
}
