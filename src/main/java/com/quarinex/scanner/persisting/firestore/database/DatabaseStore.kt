package com.quarinex.scanner.persisting.firestore.database

import com.google.firebase.firestore.FirebaseFirestore

/** The app's database over the cloud document store. */
class DatabaseStore : FirestoreDatabase(FirebaseFirestore.getInstance())
