/*
 * Base error type for database errors that come from the Firestore layer.
 */
package com.quarinex.scanner.persisting.firestore

import com.quarinex.scanner.persisting.database.DatabaseError

abstract class FirestoreDatabaseError(description: String) : DatabaseError(description)
