package com.quarinex.scanner.history;

import android.content.Intent;

import com.quarinex.scanner.exceptions.NoValidHistoryEntryIntentException;

/** The history entry an intent names by its timestamp. */
public final class HistoryEntryIntents {
    private HistoryEntryIntents() {
    }

    /** @throws NoValidHistoryEntryIntentException if the intent names no stored entry */
    public static HistoryEntry parseHistoryEntryFromIntent(Intent intent) {
        return HistoryRepository.fromIntent(intent);
    }

    /** The named entry, or null. */
    public static HistoryEntry getFromIntent(Intent intent) {
        try {
            return HistoryRepository.fromIntent(intent);
        } catch (NoValidHistoryEntryIntentException e) {
            return null;
        }
    }
}
