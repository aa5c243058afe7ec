package com.quarinex.scanner.persisting.firestore.database

import com.google.firebase.firestore.FirebaseFirestore

/** The app's database, kept in Cloud Firestore. */
class DatabaseStore : FirestoreDatabase(FirebaseFirestore.getInstance())
