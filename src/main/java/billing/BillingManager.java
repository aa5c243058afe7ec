package billing;

import adcontrol.AdControllerListener;
import com.quarinex.scanner.services.DownloadService;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * The user's entitlements from in-app purchases. Purchases go through the app store's billing
 * service, which is a stand-in here and answers unpaid: premium and ad-free stay off unless a
 * purchase is confirmed through {@link #onPurchaseConfirmed(boolean)}.
 */
public class BillingManager {
    public static BillingManager instance;

    private boolean premium;
    private AdControllerListener adConsentListener;
    /** true = ad-free, false = ads, null = not known yet. */
    private final MutableStateFlow<Boolean> adStateFlow = StateFlowKt.MutableStateFlow(null);

    public static synchronized void initialize() {
        if (instance == null) {
            instance = new BillingManager();
            instance.adStateFlow.setValue(false);
            iap.InAppPurchaseManager.getInstance().initialize(com.quarinex.scanner.MainApp.getAppContext());
        }
    }

    public static BillingManager getInstance() {
        initialize();
        return instance;
    }

    public static Entitlements entitlements() {
        return new Entitlements(getInstance().isPremium());
    }

    public boolean isAdsAvailable() {
        return true;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean hasAdFree() {
        return premium;
    }

    public MutableStateFlow<Boolean> getAdStateFlow() {
        return adStateFlow;
    }

    public void setAdConsentListener(AdControllerListener listener) {
        adConsentListener = listener;
    }

    /** Called by the purchase flow once the store confirmed a premium purchase. */
    public void onPurchaseConfirmed(boolean premium) {
        this.premium = premium;
        adStateFlow.setValue(premium);
        if (adConsentListener != null) {
            adConsentListener.onAdControllerInitialized();
        }
        // The model waits for premium to be known; the store reports it after the app's start.
        if (premium) DownloadService.requestDownloadIfAppropriate();
    }

    /** What the purchases unlock. */
    public static class Entitlements {
        private final boolean premium;

        Entitlements(boolean premium) {
            this.premium = premium;
        }

        public boolean isOfflineModeUnlocked() {
            return premium;
        }
    }
}
