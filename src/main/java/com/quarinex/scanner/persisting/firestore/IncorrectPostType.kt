/*
 * Exception for a post whose document does not have the expected kind.
 */
package com.quarinex.scanner.persisting.firestore

import com.google.firebase.firestore.DocumentReference

class IncorrectPostType : Exception {
    /**
     * The message names the document path and the expected kind.
     */
    constructor(path: DocumentReference, expected: String) : super("Post at ${path.path} is not a valid $expected")
}
