package remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

/** Builds the Remote Config settings the app uses. */
class RemoteConfigSettings {
    class Builder {
        private val builder = FirebaseRemoteConfigSettings.Builder()

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { builder.setMinimumFetchIntervalInSeconds(seconds) }

        fun build(): FirebaseRemoteConfigSettings = builder.build()
    }
}
