/*
 * Runs the shopping screen under Robolectric, with purchases answered by StoreStandIn. A tapped
 * product button buys that variant's SKU only when StoreStandIn.approvePurchases is set; after
 * that, premium is on, a toast shows and the screen finishes. Without approval nothing is owned,
 * the buttons stay usable and the no-thanks button closes the screen. StoreStandIn's fields, the
 * Remote Config default and the premium state outlive a test, so unpaidAgain resets all of them
 * after every test.
 */
package app;

import static org.junit.Assert.*;

import android.view.*;

import com.android.billingclient.api.*;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.ShoppingActivity;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import billing.BillingManager;
import iap.*;

/** The shopping screen as openIfAvailable starts it, selling through iap.Cashier to the store stand-in. */
public class ShoppingActivityTest extends AppScreens {
    /**
     * Kept so that unpaidAgain can destroy the activity that open() built.
     */
    private ActivityController<ShoppingActivity> controller;
    private ShoppingActivity shop;

    private void open() {
        idle(); // the store connection
        shop = (controller = Robolectric.buildActivity(ShoppingActivity.class)).setup().get();
        idle(); // the inventory
    }

    /**
     * Picks the button by the variant's ordinal, so the screen must hold one button per variant in
     * ProductVariant order. theTappedVariantIsBought checks the count before tapping.
     */
    private View tap(ProductVariant variant) {
        View button = buttons().getChildAt(variant.ordinal());
        button.performClick();
        idle();
        return button;
    }

    private ViewGroup buttons() {
        return shop.findViewById(R.id.containerButtonsOnly);
    }

    private static void noThanks(boolean shown) {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("show_shopping_button_no_thanks", shown));
    }

    @After
    public void unpaidAgain() {
        controller.destroy(); // releases the cashier
        StoreStandIn.owned.clear();
        StoreStandIn.approvePurchases = false;
        noThanks(false);
        // Pushes a purchases update through InAppPurchaseManager after owned was emptied; the
        // assertion below requires premium to be off once the update has been handled.
        InAppPurchaseManager.getInstance().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, ""), null);
        idle();
        assertFalse(BillingManager.getInstance().isPremium());
    }

    @Test
    public void theTappedVariantIsBought() {
        open();
        // One button for each ProductVariant, so ordinals map straight onto child positions.
        assertEquals(ProductVariant.values().length, buttons().getChildCount());
        StoreStandIn.approvePurchases = true; // this test pays
        View monthly = tap(ProductVariant.MONTHLY_1);
        assertEquals(app.getString(R.string.premium_variant_monthly), text(monthly, R.id.txtDuration));
        assertEquals("1.99 €", text(monthly, R.id.txtPrice)); // from the store's inventory
        // Exactly the tapped variant's SKU is owned, not every variant's.
        assertEquals(Collections.singleton(ProductVariant.MONTHLY_1.getSku()), StoreStandIn.owned);
        assertTrue(BillingManager.getInstance().isPremium());
        assertToast(R.string.premium_purchased_successfully);
        assertTrue(shop.isFinishing());
    }

    @Test
    public void unpaidPurchaseKeepsTheButtonsAndNoThanksGoesBack() {
        // Set before open() so the screen is built with the no-thanks option on; unpaidAgain turns
        // it off again.
        noThanks(true);
        open();
        View lifetime = tap(ProductVariant.LIFETIME);
        assertTrue(StoreStandIn.owned.isEmpty());
        assertFalse(BillingManager.getInstance().isPremium());
        // An unpaid purchase leaves the tapped button enabled and visible for another try.
        assertTrue(lifetime.isEnabled() && lifetime.isShown());
        assertFalse(shop.isFinishing());
        assertTrue(shop.findViewById(R.id.containerNoThanks).isShown());
        shop.findViewById(R.id.btnNoThanks).performClick();
        assertTrue(shop.isFinishing());
    }
}
