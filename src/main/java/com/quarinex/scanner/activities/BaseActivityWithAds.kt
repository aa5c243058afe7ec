package com.quarinex.scanner.activities

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.quarinex.horsescanner.R
import com.quarinex.scanner.ads.AdsInitializer
import base.BaseActivity
import base.LogTagProvider
import billing.BillingManager
import le.AdConfig
import adcontrol.AdControllerListener
import adcontrol.observeConsent
import util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base activity to centralize initialisation of ads if the user has not purchased a ad-free version by lifecycle
 *
 * This class depends on the ability to insert a ad container to the layout.
 * How to integrate an add container:
 *  - Insert a view with the id adContainer anywhere in the layout
 */
abstract class BaseActivityWithAds(@LayoutRes layoutId: Int) :
    BaseActivity(layoutId), AdControllerListener {

    private var adsInitialized: Boolean = false
    private var adsVisible: Boolean = false
    private var adPending: Boolean = false

    private val adController by lazy { createAdController() }

    /**
     * Assigning a new job cancels the previous one through OpenAdJobDelegate, so at most one
     * consent observer stays active.
     */
    private var openAdViewJob by OpenAdJobDelegate(null)

    private val adShownFlow = MutableStateFlow(false)

    override fun onAdControllerInitialized() {
        Logger.debug("Ads", "${LogTagProvider.tagFor(this@BaseActivityWithAds)} onAdControllerInitialized")
        // Runs once the initializer finishes; if an earlier call already succeeded, nothing is
        // repeated.
        if (!adsInitialized) {
            initAds()
        }
    }

    @CallSuper
    override fun onStart() {
        super.onStart()
        // initAds throws off the main thread, so it is posted to the UI thread.
        runOnUiThread {
            initAds()
        }
    }

    protected open fun initAds() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw RuntimeException("initAds() must not be called from another thread then the gui thread!")
        }

        try {
            val billingManager = BillingManager.getInstance()
            // This is only true when ads are available and either ad-free is owned or the
            // initializer is ready. Otherwise listeners are registered so a later callback
            // retries.
            adsInitialized = billingManager.isAdsAvailable() && (
                    billingManager.hasAdFree() || AdsInitializer.getInstance().isInitialized())
            if (!adsInitialized) {
                billingManager.setAdConsentListener(this)
                AdsInitializer.getInstance().addListener(this)
            }
            val showAds = AdsInitializer.getInstance().shouldShowAds()

            val useOuterAdContainer = outerAdContainer
            val useAdContainer = adContainer ?: throw MissingAdContainerException(
                "Can't initialize ads, because the inner container is missing."
            )
            if (useOuterAdContainer == null)
                throw MissingAdContainerException(
                    "Can't initialize ads, because the outer container is missing."
                )

            useOuterAdContainer.visibility = if (showAds) View.VISIBLE else View.GONE
            if (showAds) {
                // The observer is created once and reused across restarts while the job is still
                // set.
                if (openAdViewJob == null) {
                    openAdViewJob = observeConsent(
                        this,
                        observer = {
                            adShownFlow.value = it
                        },
                        doShow = { !adPending.also { adPending = false } },
                    )
                }
                useAdContainer.removeAllViews()
                // The view must leave any previous parent first, because addView throws for a view
                // that already has a parent.
                val rootView = adController.rootView
                (rootView.parent as? ViewGroup)?.removeView(rootView)
                useAdContainer.addView(rootView)
                adController.resume()
            } else {
                openAdViewJob = null // the delegate cancels the job, so showing ads again starts a new one
            }
        } catch (e: MissingAdContainerException) {
            // Handle the error of missing ad views.
            Logger.logException("Ads", e)
        }
    }

    protected fun setAdsVisible(adsVisible: Boolean) {
        // Initialization reruns when it has not succeeded yet or when ads switch from hidden to
        // shown.
        if (!adsInitialized || (adsVisible && !this.adsVisible)) {
            initAds()
        }

        outerAdContainer?.visibility = if (adsVisible) View.VISIBLE else View.GONE
        this.adsVisible = adsVisible
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Null states are skipped. True hides the ads and false shows them.
                BillingManager.getInstance().adStateFlow.collect {
                    if (it != null) {
                        withContext(Dispatchers.Main) {
                            setAdsVisible(!it)
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        // The listeners are re-registered by initAds on resume while initialization is still
        // incomplete.
        BillingManager.getInstance().setAdConsentListener(null);
        AdsInitializer.getInstance().removeListener(this)
        super.onPause()
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
        if (!adsInitialized) {
            initAds()
        } else if (BillingManager.getInstance().hasAdFree()) {
            setAdsVisible(false)
        }
    }

    protected abstract fun createAdController(): AdConfig

    protected val adContainer: ViewGroup?
        get() = findViewById(R.id.adContainer)
    /**
     * This is the same view as adContainer, so both null checks in initAds test one lookup.
     */
    protected val outerAdContainer: ViewGroup?
        get() = adContainer

    /**
     * The next doShow from the consent observer returns false once.
     */
    protected fun markAdPending() {
        adPending = true
    }


    inner class MissingAdContainerException(message: String) : Exception(message)
}
