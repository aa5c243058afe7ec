/*
 * Error that puts the given post id into a fixed message.
 */
package com.quarinex.scanner.persisting.database

class InvalidPost(id: String) : DatabaseError("The post with id $id is not valid")
