package com.quarinex.scanner.exceptions;

/**
 * Thrown when an intent carries no valid history entry.
 */
public class NoValidHistoryEntryIntentException extends IllegalStateException {

    /**
     * Null when the intent carried no id. Unchecked, since the class extends
     * IllegalStateException.
     */
    private Long historyEntryId;

    /**
     * @param message the message of this <tt>Exception</tt>.
     * @param historyEntryId the id of the history entry from the intent or null.
     */
    public NoValidHistoryEntryIntentException(String message, Long historyEntryId) {
        super(message);
        this.historyEntryId = historyEntryId;
    }
}
