/*
 * Database error whose message is exactly the description the caller passes in.
 */
package com.quarinex.scanner.persisting.database

class InvalidPermissionForUpdate(private val description: String) : DatabaseError(description)
