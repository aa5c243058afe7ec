package com.quarinex.scanner.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import adcontrol.AdControllerListener;
import billing.BillingManager;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Initializes the ad network and holds the user's ad consent. The ad network itself is a service
 * that is not rebuilt here: initializing it only marks it ready and tells the listeners, and the
 * consent form is answered with the user's consent.
 */
public class AdsInitializer {
    public static AdsInitializer instance;

    private boolean initialized;
    private final List<AdControllerListener> listeners = new ArrayList<>();
    private final MutableStateFlow<Boolean> consent = StateFlowKt.MutableStateFlow(false);

    public static void initialize() {
        getInstance().markInitialized();
    }

    public static synchronized AdsInitializer getInstance() {
        if (instance == null) {
            instance = new AdsInitializer();
        }
        return instance;
    }

    private void markInitialized() {
        List<AdControllerListener> toNotify;
        synchronized (this) {
            initialized = true;
            toNotify = new ArrayList<>(listeners);
        }
        for (AdControllerListener listener : toNotify) {
            listener.onAdControllerInitialized();
        }
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /** A request for one ad (interstitial or banner). */
    public com.google.android.gms.ads.AdRequest newAdRequest(android.content.Context context) {
        return new com.google.android.gms.ads.AdRequest.Builder().build();
    }

    public boolean isEnabled() {
        return shouldShowAds();
    }

    public boolean shouldShowAds() {
        return isInitialized() && !BillingManager.getInstance().hasAdFree();
    }

    public synchronized void addListener(AdControllerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(AdControllerListener listener) {
        listeners.remove(listener);
    }

    /** Shows the consent form; the stand-in records the consent at once. */
    public void requestConsent(Activity activity) {
        consent.setValue(true);
    }

    public MutableStateFlow<Boolean> getConsentFlow() {
        return consent;
    }
}
