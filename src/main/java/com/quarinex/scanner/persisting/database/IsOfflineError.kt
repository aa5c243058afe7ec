/*
 * Database error whose message is exactly the description the caller passes in.
 */
package com.quarinex.scanner.persisting.database

class IsOfflineError(private val description: String) : DatabaseError(description)
