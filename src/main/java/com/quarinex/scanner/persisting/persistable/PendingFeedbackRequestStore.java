/*
 * A single shared instance, created when the class loads, that keeps pending feedback requests in
 * a PersistableManager constructed with the name pending_feedback_requests; getInstance always
 * returns it.
 */
package com.quarinex.scanner.persisting.persistable;

import com.quarinex.scanner.feedback.PendingFeedbackRequest;

/** The feedback messages waiting to be sent. */
public class PendingFeedbackRequestStore extends PersistableManager<PendingFeedbackRequest> {
    private static final PendingFeedbackRequestStore INSTANCE = new PendingFeedbackRequestStore();

    private PendingFeedbackRequestStore() {
        super("pending_feedback_requests");
    }

    public static PendingFeedbackRequestStore getInstance() {
        return INSTANCE;
    }
}
