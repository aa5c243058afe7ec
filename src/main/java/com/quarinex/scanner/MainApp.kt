/*
 * Sets up process-wide services when the app starts and gives code without a Context access to the
 * application singleton. onCreate first stores the instance. In every process it then initializes
 * Firebase, the breed keys, the Conscrypt provider and several managers. Only when the process
 * name equals the package name does it add auth, crash logging, remote config, ads, the
 * notification channel and a download request. In that main process the class also observes the
 * process lifecycle, and each return to the foreground may send an alive ping, throttled by
 * lastPingTime.
 */
package com.quarinex.scanner

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.InstallationTokenResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.quarinex.horsescanner.R
import com.quarinex.scanner.ads.AdsInitializer
import com.quarinex.scanner.ai.siwalu.BreedKeys
import com.quarinex.scanner.persisting.firestore.FirestoreTasks
import com.quarinex.scanner.persisting.firestore.database.DatabaseStore
import com.quarinex.scanner.services.DownloadService
import auth.AuthService
import billing.BillingManager
import crashhandling.CrashLogHandler
import crashlog.CrashLog
import database.AppDatabase
import util.Logger
import advertising.AdsController
import managers.MessageManager
import org.conscrypt.Conscrypt
import java.io.IOException
import java.security.Security

/**
 * The application class.
 */
class MainApp : Application(), LifecycleObserver {

    /**
     * Created on first access rather than in onCreate, so no database work happens until some
     * caller reads this property.
     */
    val database: AppDatabase by lazy { DatabaseStore() }

    /**
     * Set only by initRemoteConfig, which runs only in the main process; reading remoteConfig
     * before then, or in another process, throws a NullPointerException from the non-null
     * assertion.
     */
    private var _remoteConfig: FirebaseRemoteConfig? = null
    val remoteConfig: FirebaseRemoteConfig
        get() = _remoteConfig!!

    /**
     * Wall-clock time of the last alive ping sent; null until the first ping, so the first
     * foregrounding always pings. It is held only in memory, so it starts over with each new
     * process.
     */
    private var lastPingTime: Long? = null
    private val functions by lazy { FirebaseFunctions.getInstance() }

    /**
     * Cache filled by getCurrentProcessName; it stays null when the name can't be found, so later
     * calls try the lookup again.
     */
    private var processName: String? = null

    companion object {
        /**
         * 60 * 1000 * 60 = 3,600,000 ms, the minimum gap between two alive pings.
         */
        private val foregroundTimeoutMillis = 60 * 1000 * 60L // 60 minutes
        /**
         * Set as the first step of onCreate; the accessors below throw until then.
         */
        private var instance: MainApp? = null

        /**
         * Every log message in this class uses the simple class name as its tag.
         */
        fun getTag(): String = MainApp::class.java.simpleName

        @JvmStatic
        fun getAppContext(): Context {
            // Both accessors throw instead of returning null, so callers need no null check but
            // must not run before onCreate.
            if (instance == null) {
                Logger.error(getTag(), "App context requested before it was initialized")
                throw NullPointerException("App context requested before initiated")
            }
            return instance!!.applicationContext
        }

        @JvmStatic
        fun getApp(): MainApp {
            if (instance == null) {
                Logger.error(getTag(), "MainApp instance requested before it was initialized")
                throw NullPointerException("MainApp requested before initiated")
            }
            return instance!!
        }

        /**
         * Retrieves the application's package name from the app context.
         */
        @JvmStatic
        fun getAppPackageName(): String = getAppContext().packageName
    }

    override fun onCreate() {
        super.onCreate()
        // Must come before anything that calls getAppContext or getApp, including the Firebase and
        // manager setup below.
        instance = this
        FirebaseApp.initializeApp(this)  // Initializes Firebase.
        Logger.info(getTag(), "Starting MainApp (${getCurrentProcessName()}).")

        // Initialize the list of supported breed keys once:
        assets.let {
            try {
                // If reading the assets fails, the error is logged and reported, and startup
                // continues without the breed keys.
                BreedKeys.initSupportedBreedKeys(it)
            } catch (e: IOException) {
                Logger.error(getTag(), "Could not init supported breed keys: $e")
                Logger.logException(e)
            }
        }

        // Add the Conscrypt security provider as the preferred provider:
        Security.insertProviderAt(Conscrypt.newProvider(), 1)

        // Obtaining the instance is enough to start analytics; the returned object isn't kept.
        FirebaseAnalytics.getInstance(getAppContext())

        AdsController.initialize()

        MessageManager.initialize()

        BillingManager.initialize()

        // Only initialize some services in the main process:
        if (isMainProcess()) {

            // Everything in this block runs only in the main process, so secondary processes get
            // neither the lifecycle observer nor remote config.
            AuthService.initialize()

            // Configure the crash logging.
            CrashLog.setLogLevel(Log.VERBOSE)
            CrashLog.setHandler(CrashLogHandler())

            // Register the event listeners for the app's lifecycle to handle app going to background/foreground.
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)

            // Initialize remote config:
            initRemoteConfig()

            // Initialize ad network config.
            AdsInitializer.initialize()

            // Create the notification channel for the app.
            createNotificationChannel()

            DownloadService.requestDownloadIfAppropriate()
        }
    }

    /**
     * Initialize remote config and log the installation auth token.
     */
    private fun initRemoteConfig() {
        // Assigned before the first use of the remoteConfig getter below, which would otherwise
        // throw.
        _remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)  // in seconds
            .build()
        // The 3600-second minimum interval limits how often fetchAndActivate actually contacts the
        // server.
        remoteConfig.setConfigSettingsAsync(configSettings)
        // Read before fetchAndActivate completes, so it holds whatever value is active at this
        // moment, not the value being fetched; the callback only logs it.
        val showPremiumActivityAfterIntro = remoteConfig.getBoolean("premiumTest")


        // Log installation auth:
        FirebaseInstallations.getInstance()
            .getToken(false)
            .addOnCompleteListener{ task -> logInstallationToken(task) }

        // Perform actual remote config fetch operation:
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener{ task -> onRemoteConfigFetched(showPremiumActivityAfterIntro, task) }

    }

    /**
     * On success the result is cast to InstallationTokenResult, the type getToken returns; a
     * failure or null result is only logged.
     */
    private fun logInstallationToken(task: Task<*>) {
        if (task.isSuccessful && task.result != null) {
            Logger.info(getTag(), "A/B auth token: " + (task.result as InstallationTokenResult).token)
        } else {
            Logger.info(getTag(), "Unable to get FirebaseInstallation auth token")
        }
    }

    /**
     * Only logs the outcome; the flag passed in is the value read before the fetch started.
     */
    private fun onRemoteConfigFetched(
        showPremiumActivityAfterIntro: Boolean,
        task: Task<*>
    ) {
        if (task.isSuccessful) {
            // For fetchAndActivate, this Boolean tells whether newly fetched values were
            // activated.
            val updated = task.result as Boolean?
            Logger.info(getTag(), "Firebase Remote Config params updated: $updated. Fetching and activating succeeded")
        } else {
            Logger.info(getTag(), "Fetching Firebase Remote Config failed")
        }
        Logger.info(getTag(), "Show premium activity after intro? $showPremiumActivityAfterIntro")
    }

    /**
     * Determines the name of the current process once and caches it.
     */
    private fun getCurrentProcessName(): String? {
        if (processName == null) {
            // Below API 28 the name is found by matching this process id in the running-process
            // list; from API 28 on, Application.getProcessName returns it directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                val pid = Process.myPid()
                val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                // runningAppProcesses may be null or may not contain this pid, and either case
                // leaves processName null.
                val myProcess = manager.runningAppProcesses?.firstOrNull { runningProcess ->
                    runningProcess.pid == pid
                }
                myProcess?.let {
                    processName = myProcess.processName
                }
            } else {
                processName = Application.getProcessName()
            }
        }
        // A missing name is logged and reported as an exception, without throwing, on every call
        // that still finds it null.
        if (processName == null) {
            val message = "Could not determine the name of the current process."
            val exception = RuntimeException(message)
            Logger.error(getTag(), message)
            Logger.logException(exception)
        }
        return processName
    }

    fun isMainProcess(): Boolean {
        // The main process is the one whose name equals the package name, so a process named with
        // the package plus a colon suffix counts as secondary, and a null name counts as not main.
        return getCurrentProcessName() != null && packageName == getCurrentProcessName()
    }

    private fun createNotificationChannel() {
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 notifications need a channel; creating a channel whose id already exists
            // does not add a second one.
            val channelId = "fcm_default_channel"
            val channelName = getString(R.string.app_name)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
    }

    /**
     * This function is called when the app is entering the foreground.
     * It sends an alive ping at most once per hour.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        Logger.verbose(getTag(), "App is entering the foreground.")
        // Example: with a ping at minute 0, a return at minute 30 gives 1,800,000 < 3,600,000, so
        // nothing is sent; a return at minute 61 sends a ping and moves lastPingTime forward.
        val currentTimeMillis = System.currentTimeMillis()

        // Do not send an alive ping if the last one was less than 1 hour ago.
        lastPingTime?.let { lastPingTime ->
            if (currentTimeMillis - lastPingTime < foregroundTimeoutMillis) {
                // Returns without touching lastPingTime, so the hour is counted from the last ping
                // sent, not from the last foregrounding.
                return
            }
        }

        // Send the request.
        FirestoreTasks.alivePingTask(functions)

        // Update the time of the ping.
        lastPingTime = currentTimeMillis
    }

    /**
     * This function is called when the app is leaving the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        // Only logs; no state changes when the app moves to the background.
        Logger.verbose(getTag(), "App is leaving the foreground to enter the background.")
    }

}
