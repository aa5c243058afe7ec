/*
 * Exception thrown when a required document is missing at a path.
 */
package com.quarinex.scanner.persisting.firestore

import com.google.firebase.firestore.DocumentReference

class UnexpectedEmptyDocument(path: DocumentReference) : Exception("Needed document ${path.path} does not exists")
