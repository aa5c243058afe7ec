/*
 * Confirms a result, and since it adds nothing, getKind reports CorrectFeedback.
 */
package com.quarinex.scanner.feedback;

import com.quarinex.scanner.history.HistoryEntry;

/** The user confirmed the result. */
public class CorrectFeedback extends ResultFeedback {
    private static final long serialVersionUID = 1L;

    public CorrectFeedback(HistoryEntry entry) {
        super(entry);
    }
}
