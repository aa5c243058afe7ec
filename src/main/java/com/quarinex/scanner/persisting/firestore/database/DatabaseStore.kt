package com.quarinex.scanner.persisting.firestore.database

import database.AppDatabase

/** The app's database over the cloud document store. */
class DatabaseStore : AppDatabase
