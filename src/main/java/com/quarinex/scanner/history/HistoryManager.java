package com.quarinex.scanner.history;

/** The scan history, as the scan selection sees it. */
public class HistoryManager extends HistoryRepository {
    private static final HistoryManager INSTANCE = new HistoryManager();

    public static HistoryManager getInstance() {
        return INSTANCE;
    }
}
