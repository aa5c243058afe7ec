// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served by Maven Central): one
// process-wide account state. signInAnonymously() makes a guest account; the sign-in screen stand-in
// (com.firebase.ui.auth.KickoffActivity) turns the guest into a signed-in account with the same uid.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseUser internal constructor(val uid: String, val isAnonymous: Boolean, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    @Volatile var currentUser: FirebaseUser? = null
        private set
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    private fun change(user: FirebaseUser?): FirebaseUser? {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
        return user
    }

    fun signInAnonymously(): Task<AuthResult> =
        Tasks.forResult(AuthResult(change(FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), true, null))!!))

    /** What a completed sign-in flow does: the guest keeps its uid and becomes a signed-in account. */
    internal fun completeSignIn(email: String): FirebaseUser =
        change(FirebaseUser(currentUser?.uid ?: UUID.randomUUID().toString().replace("-", "").take(28), false, email))!!

    fun signOut() { change(null) }

    fun addAuthStateListener(listener: AuthStateListener) { listeners.add(listener); listener.onAuthStateChanged(this) }
    fun removeAuthStateListener(listener: AuthStateListener) { listeners.remove(listener) }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance() = shared
    }
}
