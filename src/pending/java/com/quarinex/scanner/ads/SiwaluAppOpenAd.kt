package com.quarinex.scanner.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.quarinex.scanner.MainApp
import mf.Logger
import java.util.Date

/** Loads and shows app open ads. */
internal class SiwaluAppOpenAd(myApplication: MainApp) : Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private val app: MainApp = myApplication
    private var currentActivity: Activity? = null
    private val adManager = AppOpenAdManager()

    init {
        app.registerActivityLifecycleCallbacks(this)

        // The first ad is requested at creation, so one may already be cached when
        // showAdIfAvailable is first called.
        ProcessLifecycleOwner.get().lifecycleScope.c {
            adManager.loadAd(MainApp.getApp())
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // Updating the currentActivity only when an ad is not showing.
        if (!adManager.isShowingAd) {
            currentActivity = activity
        }
    }

    /**
     * Shows the app open ad if one is available.
     *
     * @param activity the activity that shows the app open ad
     * @param onShowAdCompleteListener the listener to be notified when an app open ad is complete
     */
    fun showAdIfAvailable(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener): Boolean {
        // Returns true only when an ad was actually shown. If no ad was ready, the listener has
        // already been called; if an ad is already showing, it is never called.
        return adManager.showAd(activity, onShowAdCompleteListener)
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    /** Inner class that loads and shows app open ads. */
    private inner class AppOpenAdManager {
        private var ad: AppOpenAd? = null
        /**
         * This flag is cleared in both load callbacks, so a failed load does not block later
         * loads.
         */
        private var isLoadingAd = false
        var isShowingAd = false

        /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
        private var loadTime: Long = 0

        /**
         * Load an ad.
         *
         * @param context the context of the activity that loads the ad
         */
        fun loadAd(context: Context) {

            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoadingAd || isAdAvailable()) {
                return
            }

            isLoadingAd = true
            val request = AdRequest.Builder().build()
            AppOpenAd.load(
                context, AD_UNIT_ID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        // Called when an app open ad has loaded.
                        this@AppOpenAdManager.ad = ad
                        isLoadingAd = false
                        // The freshness window checked by isLoadedWithinHours counts from this
                        // moment.
                        loadTime = Date().time
                        Logger.log("MPAndroidChart", "onAdLoaded.")
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Called when an app open ad has failed to load.
                        isLoadingAd = false
                        Logger.log("MPAndroidChart", "onAdFailedToLoad: " + loadAdError.c())
                    }
                })
        }

        /** Check if ad exists and can be shown. */
        private fun isAdAvailable(): Boolean {
            // An ad older than four hours counts as unavailable, so the next loadAd fetches a
            // replacement.
            return ad != null && isLoadedWithinHours(4)
        }

        private fun isLoadedWithinHours(numOfHours: Long): Boolean {
            // Four hours is 4 * 3,600,000 = 14,400,000 ms.
            return Date().time - this.loadTime < numOfHours * 3600000L
        }

        /**
         * Shows the ad if one isn't already showing.
         *
         * @param activity the activity that shows the app open ad
         * @param onShowAdCompleteListener the listener to be notified when an app open ad is complete
         */
        fun showAd(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener): Boolean {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowingAd) {
                Logger.log("MPAndroidChart", "The app open ad is already showing.")
                // This caller's listener is not notified in this case.
                return false
            }
            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable()) {
                Logger.log("MPAndroidChart", "The app open ad is not ready yet.")
                // The listener fires first, so the caller is not kept waiting; the ad fetched next
                // serves a later call.
                onShowAdCompleteListener.onComplete()
                loadAd(activity)
                return false
            }
            Logger.log("MPAndroidChart", "Will show ad.")
            // The callback is attached before show(), so dismissal and failure are always caught.
            ad!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when full-screen content is dismissed.
                    // Set the reference to null so isAdAvailable() returns false.
                    ad = null
                    isShowingAd = false
                    Logger.log("MPAndroidChart", "onAdDismissedFullScreenContent.")
                    onShowAdCompleteListener.onComplete()
                    // This must come after ad = null, or loadAd would return early while the shown
                    // ad is still within its window.
                    loadAd(activity)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when full-screen content failed to show.
                    // Set the reference to null so isAdAvailable() returns false.
                    ad = null
                    isShowingAd = false
                    Logger.log("MPAndroidChart", "onAdFailedToShowFullScreenContent: " + adError.c())
                    onShowAdCompleteListener.onComplete()
                    // This must come after ad = null, or loadAd would return early while the shown
                    // ad is still within its window.
                    loadAd(activity)
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when full-screen content is shown.
                    Logger.log("MPAndroidChart", "onAdShowedFullScreenContent.")
                }
            }
            // The flag is set before show(), so a second showAd call during display returns false
            // and onActivityStarted keeps the earlier activity.
            isShowingAd = true
            ad!!.show(activity)
            return true
        }
    }

    interface OnShowAdCompleteListener {
        fun onComplete()
    }

    companion object {
        private const val AD_UNIT_ID: String = "ca-app-pub-0000000000000000/0000000000"
    }

}
