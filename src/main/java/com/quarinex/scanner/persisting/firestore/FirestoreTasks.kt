/*
 * Bridges Play services Tasks and Firestore listeners to coroutines. The alive ping calls a named
 * callable with the current time. await suspends until a Task completes, and the two flow
 * extensions turn snapshot listeners into cold flows. A listener is registered each time a flow is
 * collected and removed when collection stops.
 */
package com.quarinex.scanner.persisting.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import util.Logger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Calls of the backend's cloud functions. */
object FirestoreTasks {
    /** Tells the backend that the app is in use. */
    @JvmStatic
    fun alivePingTask(functions: FirebaseFunctions): Task<HttpsCallableResult> =
        functions.getHttpsCallable("alivePing")
            .call(mapOf("timestamp" to System.currentTimeMillis()))
            .addOnFailureListener { Logger.warn("FirestoreTasks", "Alive ping failed: $it") }
}

/** The task's result; its exception is thrown. */
suspend fun <T> Task<T>.await(): T =
    if (isComplete) { if (isSuccessful) result else throw exception!! }
    else suspendCancellableCoroutine { c ->
        addOnCompleteListener { if (it.isSuccessful) c.resume(it.result) else c.resumeWithException(it.exception!!) }
    }

/**
 * Each snapshot is offered with trySend. A listener error closes the flow with that error, so the
 * collector sees it thrown; a null snapshot without an error is skipped.
 */
fun DocumentReference.flow(): Flow<DocumentSnapshot> = callbackFlow {
    val registration = addSnapshotListener { value, error -> if (error != null) close(error) else value?.let { trySend(it) } }
    awaitClose { registration.remove() }
}

/**
 * Same as the document flow, for a query's results; a change to any matching document yields a new
 * snapshot.
 */
fun Query.flow(): Flow<QuerySnapshot> = callbackFlow {
    val registration = addSnapshotListener { value, error -> if (error != null) close(error) else value?.let { trySend(it) } }
    awaitClose { registration.remove() }
}
