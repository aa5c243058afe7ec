/*
 * Wraps a rejected UsernameResult and uses its toString as the message.
 */
package com.quarinex.scanner.persisting.database

import social.UsernameResult

class InvalidUsernameChoice(val result: UsernameResult) : DatabaseError(result.toString())
