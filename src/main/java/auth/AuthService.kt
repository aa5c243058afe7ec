package auth

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.persisting.firestore.await
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import social.AuthenticatedSocialUser

/**
 * Sign-in. Without a signed-in account the app runs on a guest account; the sign-in screen (request code
 * [LOGIN_REQUEST_CODE]) turns the guest into a signed-in account. The current user follows its stored document.
 */
class AuthService private constructor() {
    private val auth = FirebaseAuth.getInstance()
    private val db get() = MainApp.getApp().database as FirestoreDatabase
    private var registration: ListenerRegistration? = null
    private val userState = MutableStateFlow<AuthenticatedSocialUser?>(null)

    @Volatile var uid: String? = null
        private set
    val currentUser: AuthenticatedSocialUser? get() = userState.value
    val currentUserFlow: StateFlow<AuthenticatedSocialUser?> get() = userState
    @Volatile var session: AuthSession? = null
        private set

    private fun onAuthChanged(a: FirebaseAuth) {
        val user = a.currentUser
        synchronized(this) {
            registration?.remove()
            uid = user?.uid
            if (user == null) return publish(null)
            val doc = db.users().document(user.uid)
            doc.set(mapOf("anonymous" to user.isAnonymous), SetOptions.merge())
            registration = doc.addSnapshotListener { s, _ -> publish(s?.let { db.userFrom(it) } as? AuthenticatedSocialUser) }
        }
    }

    private fun publish(user: AuthenticatedSocialUser?) {
        session = user?.let { u -> session?.takeIf { it.uid == u.id } ?: AuthSession(u.id) }
        userState.value = user
    }

    /** Opens the sign-in screen; the result comes back to [handleActivityResult]. */
    fun requestLogin(activity: Activity) = activity.startActivityForResult(AuthUI.getInstance().createSignInIntent(activity), LOGIN_REQUEST_CODE)

    /** True when this was a sign-in result and the sign-in succeeded. */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != LOGIN_REQUEST_CODE) return false
        if (resultCode != Activity.RESULT_OK) Toast.makeText(activity, R.string.login_failed, Toast.LENGTH_SHORT).show()
        return resultCode == Activity.RESULT_OK
    }

    /** Starts a guest account when there is none, else reads the user again. */
    fun retry() { if (auth.currentUser == null) auth.signInAnonymously() else onAuthChanged(auth) }

    /** Signs out; the app goes on with a new guest account. */
    fun signOut(activity: Activity) {
        AuthUI.getInstance().signOut(activity)
        auth.signInAnonymously()
    }

    suspend fun saveNotificationToken(token: String) {
        uid?.let { db.users().document(it).set(mapOf("token" to token), SetOptions.merge()).await() }
    }

    companion object {
        const val LOGIN_REQUEST_CODE = 9833

        val instance by lazy { AuthService() }

        @JvmStatic
        fun initialize() {
            instance.auth.addAuthStateListener(instance::onAuthChanged)
            if (instance.auth.currentUser == null) instance.auth.signInAnonymously()
        }
    }
}
