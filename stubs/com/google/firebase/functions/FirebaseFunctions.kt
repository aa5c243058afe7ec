// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions, not served by Maven Central):
// callable functions run in-process against the Firestore stand-in. Only "alivePing" exists; it stores the time
// of the caller's last ping in alive/{uid}. Unknown names fail with NOT_FOUND, as the service would.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseFunctionsException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND, UNAUTHENTICATED }
}

class HttpsCallableResult internal constructor(val data: Any?)

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(): Task<HttpsCallableResult> = call(null)
    fun call(data: Any?): Task<HttpsCallableResult> {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        return when {
            name != "alivePing" -> Tasks.forException(FirebaseFunctionsException("No function $name", FirebaseFunctionsException.Code.NOT_FOUND))
            uid == null -> Tasks.forException(FirebaseFunctionsException("Not signed in", FirebaseFunctionsException.Code.UNAUTHENTICATED))
            else -> FirebaseFirestore.getInstance().document("alive/$uid")
                .set(mapOf("time" to System.currentTimeMillis(), "data" to data))
                .let { Tasks.forResult(HttpsCallableResult(null)) }
        }
    }
}

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)
    companion object {
        private val shared by lazy { FirebaseFunctions() }
        @JvmStatic fun getInstance() = shared
    }
}
