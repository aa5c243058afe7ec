package com.quarinex.scanner.persisting.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import util.Logger

/** Calls of the backend's cloud functions. */
object FirestoreTasks {
    /** Tells the backend that the app is in use. */
    @JvmStatic
    fun alivePingTask(functions: FirebaseFunctions): Task<HttpsCallableResult> =
        functions.getHttpsCallable("alivePing")
            .call(mapOf("timestamp" to System.currentTimeMillis()))
            .addOnFailureListener { Logger.warn("FirestoreTasks", "Alive ping failed: $it") }
}
