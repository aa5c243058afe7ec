/*
 * Wraps a rejected PostResult; getLocalizedMessage gives its message, or an empty string when that
 * is null.
 */
package com.quarinex.scanner.persisting.database

import df.PostResult

class InvalidPostChoice(val result: PostResult) : DatabaseError(result.toString()) {

    override fun getLocalizedMessage(): String {
        return result.message ?: ""
    }
}
