package com.quarinex.scanner.history;

/** The scan history, as the breed screen sees it. */
public class HistoryStore extends HistoryRepository {
    private static final HistoryStore INSTANCE = new HistoryStore();

    public static HistoryStore getInstance() {
        return INSTANCE;
    }
}
