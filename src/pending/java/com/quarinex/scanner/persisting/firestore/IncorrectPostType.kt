package com.quarinex.scanner.persisting.firestore

import com.google.firebase.firestore.g_2

class IncorrectPostType : Exception {
    /**
     * The message carries both the post path and the expected type name.
     */
    constructor(path: g_2, expected: String) : super("Post at ${path.q()} is not a valid $expected")
}
