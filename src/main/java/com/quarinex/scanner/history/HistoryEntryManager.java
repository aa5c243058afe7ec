package com.quarinex.scanner.history;

import com.quarinex.scanner.persisting.persistable.PersistableManager;

/** Stores the history entries, each in its own folder with its bitmaps. */
public class HistoryEntryManager extends PersistableManager<HistoryEntry> {
    private static final HistoryEntryManager INSTANCE = new HistoryEntryManager();

    private HistoryEntryManager() {
        super("history");
    }

    public static HistoryEntryManager getInstance() {
        return INSTANCE;
    }
}
