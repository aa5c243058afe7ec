/*
 * Common base for the persistence errors, carrying only a message string.
 */
package com.quarinex.scanner.persisting.database

abstract class DatabaseError(errorString: String) : Exception(errorString)
