// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth, whose Firebase Authentication dependency is not
// served by Maven Central): the sign-in screen is an activity without UI that completes the sign-in of the current
// guest account at once (no identity provider is reachable here) and returns RESULT_OK.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {
    fun createSignInIntent(context: Context) = Intent(context, KickoffActivity::class.java)
    fun signOut(context: Context): Task<Void?> { FirebaseAuth.getInstance().signOut(); return Tasks.forResult(null) }

    companion object {
        private val shared by lazy { AuthUI() }
        @JvmStatic fun getInstance() = shared
    }
}

class KickoffActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val auth = FirebaseAuth.getInstance()
        val user = auth.completeSignIn(intent.getStringExtra("email") ?: "${auth.currentUser?.uid ?: "user"}@example.invalid")
        setResult(RESULT_OK, Intent().putExtra("uid", user.uid))
        finish()
    }
}
