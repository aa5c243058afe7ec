package com.quarinex.scanner.shopping;

import billing.BillingManager;

/** The purchase state as the scan screens ask for it. */
public final class PurchaseManager {
    private static final PurchaseManager INSTANCE = new PurchaseManager();

    public static PurchaseManager getInstance() {
        return INSTANCE;
    }

    public boolean isPremiumUser() {
        return BillingManager.getInstance().isPremium();
    }
}
