/*
 * A process-wide singleton that asks BillingManager on every call, so its premium and free answers
 * always follow the current billing state.
 */
package account;

import billing.BillingManager;

/** Whether the user bought premium. */
public class UserStatus {
    private static final UserStatus INSTANCE = new UserStatus();

    public static UserStatus getInstance() {
        return INSTANCE;
    }

    public boolean isPremiumUser() {
        return BillingManager.getInstance().isPremium();
    }

    public boolean isFreeUser() {
        return !isPremiumUser();
    }
}
