package auth

import android.content.Context
import com.quarinex.scanner.MainApp

/** Sign-in of the app's users. */
class AuthService private constructor(val context: Context) {

    companion object {
        private var service: AuthService? = null

        @JvmStatic
        fun initialize() {
            if (service == null) service = AuthService(MainApp.getAppContext())
        }

        @JvmStatic
        val instance: AuthService
            get() = service ?: AuthService(MainApp.getAppContext()).also { service = it }

        @JvmStatic
        fun current(): AuthService = instance
    }
}
