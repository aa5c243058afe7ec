/*
 * A single shared error instance with a fixed guidelines message.
 */
package com.quarinex.scanner.persisting.database

object PostingWithoutAcceptingGuidelines : DatabaseError("User wants to post without accepting the guidelines")
