package com.quarinex.scanner.history;

import android.content.Intent;
import android.os.Bundle;

import com.quarinex.scanner.exceptions.NoValidHistoryEntryIntentException;

import java.util.ArrayList;

import util.Logger;

/** The scan history on this device: finds, lists, reloads and duplicates its entries. */
public class HistoryRepository {
    static final String EXTRA_HISTORY_ENTRY_TIMESTAMP = "com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP";
    private static final String TAG = HistoryRepository.class.getSimpleName();
    private static final HistoryRepository INSTANCE = new HistoryRepository();

    private HistoryRepository() {
    }

    public static HistoryRepository getInstance() {
        return INSTANCE;
    }

    public static HistoryEntry fromIntent(Intent intent) {
        return fromExtras(intent.getExtras(), EXTRA_HISTORY_ENTRY_TIMESTAMP);
    }

    public static HistoryEntry fromArguments(Bundle args) {
        return fromExtras(args, EXTRA_HISTORY_ENTRY_TIMESTAMP);
    }

    /**
     * The stored entry whose timestamp the extras hold under the key.
     *
     * @throws NoValidHistoryEntryIntentException if there is no timestamp or no such entry
     */
    static HistoryEntry fromExtras(Bundle extras, String key) {
        Long timestamp = extras != null && extras.containsKey(key) ? extras.getLong(key) : null;
        HistoryEntry entry = timestamp == null ? null : INSTANCE.getEntry(timestamp);
        if (entry == null) {
            throw new NoValidHistoryEntryIntentException("No stored history entry for " + key + " = " + timestamp, timestamp);
        }
        return entry;
    }

    public HistoryEntry getEntry(long timestamp) {
        return HistoryEntryManager.getInstance().getByTimestamp(timestamp);
    }

    /** All entries, newest first. */
    public ArrayList<HistoryEntry> getAllEntries() {
        return HistoryEntryManager.getInstance().getAll(false);
    }

    /**
     * The stored state of the entry (another process may have changed it), or null when it is
     * gone, or has no result while one is required.
     */
    public HistoryEntry reload(HistoryEntry entry, boolean releaseOldBitmaps, boolean requireResult) {
        HistoryEntry stored = getEntry(entry.getTimestamp());
        if (releaseOldBitmaps) entry.releaseAllBitmapResources();
        return stored == null || (requireResult && !stored.hasResult()) ? null : stored;
    }

    /** A new entry with the images of the given one, for a rerun; null if that one can't be copied. */
    public HistoryEntry duplicateEntry(long originalTimestamp) {
        HistoryEntry original = getEntry(originalTimestamp);
        if (original == null) return null;
        try {
            return new HistoryEntry(original);
        } catch (Exception e) {
            Logger.error(TAG, "Could not duplicate the history entry " + originalTimestamp + ": " + e);
            return null;
        }
    }
}
