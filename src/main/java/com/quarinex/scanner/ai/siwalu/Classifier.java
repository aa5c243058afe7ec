package com.quarinex.scanner.ai.siwalu;

import com.quarinex.scanner.history.HistoryEntry;

/** Classifies the images of a history entry. */
public interface Classifier {

    /** Blocks until done; may throw ClassificationFailed (or any other exception) and stops early when interrupted. */
    ClassificationResultFiltered classify(HistoryEntry entry) throws Exception;

    /** Frees what the classifier holds; it is not used afterwards. */
    void release();
}
