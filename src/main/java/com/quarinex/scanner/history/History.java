package com.quarinex.scanner.history;

import android.content.Intent;

/** Reads history entries named in intents. */
public final class History {
    private History() {
    }

    /** @throws com.quarinex.scanner.exceptions.NoValidHistoryEntryIntentException if the intent names no stored entry under the key */
    public static HistoryEntry getEntryFromIntent(Intent intent, String timestampKey) {
        return HistoryRepository.fromExtras(intent.getExtras(), timestampKey);
    }
}
