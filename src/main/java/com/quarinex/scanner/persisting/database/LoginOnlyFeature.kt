/*
 * Error with a fixed login-required message; a null description appends nothing.
 */
package com.quarinex.scanner.persisting.database

class LoginOnlyFeature(private val description: String? = null) :
    DatabaseError("This request method can only be used with an logged in user. ${description ?: ""}")
