package com.quarinex.scanner.persisting.firestore

import com.google.firebase.firestore.g_2

/**
 * For a document that must exist but was not found at path.
 */
class UnexpectedEmptyDocument(path: g_2) : Exception("Needed document ${path.q()} does not exists")
