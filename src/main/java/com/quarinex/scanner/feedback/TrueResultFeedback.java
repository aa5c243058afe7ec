package com.quarinex.scanner.feedback;

import com.quarinex.scanner.history.HistoryEntry;

/** The user does not know the true breed and wants to know how likely the result is. */
public class TrueResultFeedback extends ResultFeedback {
    private static final long serialVersionUID = 1L;

    public TrueResultFeedback(HistoryEntry entry) {
        super(entry);
    }
}
