package com.quarinex.scanner.persisting.persistable;

import com.quarinex.scanner.feedback.ResultFeedback;

/** The users' verdicts on scan results, kept until they are sent. */
public class ResultFeedbackStore extends PersistableManager<ResultFeedback> {
    private static final ResultFeedbackStore INSTANCE = new ResultFeedbackStore();

    private ResultFeedbackStore() {
        super("result_feedbacks");
    }

    public static ResultFeedbackStore getInstance() {
        return INSTANCE;
    }
}
