package com.quarinex.scanner.persisting.firestore.extensions

import com.quarinex.scanner.history.HistoryEntry
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import records.LocalHistoryRecords
import resolving.Resolvable
import results.HistoryRecord

/** Resolves the entry's record from the files on this device each time. */
fun resolvableHistoryEntryFromFilesystem(entry: HistoryEntry, db: FirestoreDatabase): Resolvable<out HistoryRecord> =
    LocalHistoryRecords.resolvable(entry.timestamp)
