/*
 * One shared instance forwards two queries: isEnabled asks the ad initializer whether to show ads,
 * and isAdFree asks billing whether the user has ad-free.
 */
package util;

import billing.BillingManager;
import com.quarinex.scanner.ads.AdsInitializer;

/** Whether ads are on for this user right now. */
public class AdsState {
    private static final AdsState INSTANCE = new AdsState();

    public static AdsState getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return AdsInitializer.getInstance().shouldShowAds();
    }

    public boolean isAdFree() {
        return BillingManager.getInstance().hasAdFree();
    }
}
