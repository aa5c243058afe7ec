package com.quarinex.scanner.history;

import android.content.Intent;

/** The history entry an intent names by its timestamp. */
public final class HistoryEntries {
    private HistoryEntries() {
    }

    public static HistoryEntry fromIntent(Intent intent) {
        return HistoryRepository.fromIntent(intent);
    }

    public static HistoryEntry parseHistoryEntryFromIntent(Intent intent) {
        return HistoryRepository.fromIntent(intent);
    }
}
