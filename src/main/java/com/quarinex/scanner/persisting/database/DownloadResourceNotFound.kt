/*
 * Error whose message is the description; UserBadgeIcon logs it instead of failing.
 */
package com.quarinex.scanner.persisting.database

class DownloadResourceNotFound(private val description: String) : DatabaseError(description)
