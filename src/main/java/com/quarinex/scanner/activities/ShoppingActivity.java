/*
 * Shows one button per ProductVariant and runs the in-app purchase through a Cashier, which
 * receives this activity as its listener. The cashier is built only once InAppPurchaseManager
 * reports IAP initialized; until then the activity registers as a listener. A checkout requested
 * in the meantime is parked in checkoutPending and pendingVariant, then started from
 * onPremiumStateInitialized2. Pause, resume, release and activity results are forwarded to the
 * cashier. The callbacks onSuccess, onError and onInventoryLoaded leave the screen, restore the
 * buttons or refresh the prices. openIfAvailable starts the screen only after checking IAP and
 * premium state.
 */
package com.quarinex.scanner.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.MainApp;
import com.quarinex.scanner.gui.NavigationSection;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import dates.DateUtils;

import base.BaseActivity;

import iap.Cashier;
import iap.InAppPurchaseManager;
import iap.PremiumListener;
import iap.ProductVariant;

import util.Logger;
import util.OtherAppLauncher;
import util.Preconditions;

/**
 * Initializes and starts an in-app purchase for the premium
 */
public class ShoppingActivity extends BaseActivity implements PremiumListener {

    /**
     * Bounds of the promotion window checked by isLimitedOfferActive; they are parsed once when
     * the class loads, and a null from parsing disables the offer.
     */
    private static final Date promoStartDate = DateUtils.parseDate("2018-11-23 00:00:00");
    private static final Date promoEndDate = DateUtils.parseDate("2018-12-10 23:59:59");
    public static String TAG = "ShoppingActivity";
    private Cashier cashier = null;
    /**
     * Set when a checkout is requested before the cashier exists; pendingVariant holds the variant
     * to buy once it does.
     */
    private boolean checkoutPending = false;
    private ProductVariant pendingVariant = ProductVariant.LIFETIME;

    private TextView paymentDetailsText;
    private ProgressBar progressBar;

    private ViewGroup buttonsContainer;
    private ViewGroup noThanksContainer;
    /**
     * Button view per variant, used to toggle all buttons together and to update their prices when
     * the inventory loads.
     */
    private HashMap<ProductVariant, View> variantViews;

    public ShoppingActivity() {
        super(R.layout.activity_inner_shopping);
    }

    /**
     * Inflates a button without attaching it (onCreate adds it), fills in the title and the
     * current price text, and tints the rounded background per variant. Weekly gets flavor 3,
     * monthly flavor 2 and lifetime flavor 1, and any other variant keeps the flavor 3 default. If
     * the drawable lookup returns null, the color is applied directly.
     */
    private View createVariantButton(ProductVariant variant) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup variantButton = (ViewGroup) layoutInflater.inflate(
                R.layout.button_premium_variant, buttonsContainer, false);

        TextView durationText = (TextView) variantButton.findViewById(R.id.txtDuration);
        TextView priceText = (TextView) variantButton.findViewById(R.id.txtPrice);

        durationText.setText(variant.title);
        priceText.setText(variant.getPriceText());
        Drawable backgroundDrawable = getDrawable(R.drawable.rectangle_corner_radius_default);
        int backgroundColor = getResources().getColor(R.color.colorFlavor3);
        if (variant == ProductVariant.WEEKLY_1) {
            backgroundColor = getResources().getColor(R.color.colorFlavor3);
        } else if (variant == ProductVariant.MONTHLY_1) {
            backgroundColor = getResources().getColor(R.color.colorFlavor2);
        } else if (variant == ProductVariant.LIFETIME) {
            backgroundColor = getResources().getColor(R.color.colorFlavor1);
        }
        if (backgroundDrawable != null) {
            backgroundDrawable.setTint(backgroundColor);
            variantButton.setBackground(backgroundDrawable);
        } else {
            variantButton.setBackgroundColor(backgroundColor);
        }

        variantButton.setOnClickListener((v) -> {
            onVariantClicked(variant, v);
        });

        return variantButton;
    }

    /**
     * Throws only when IAP has been initialized and reported unsupported; while IAP is still
     * uninitialized, the screen opens and the cashier is deferred.
     */
    private void ensureIapSupported() {
        if (!InAppPurchaseManager.getInstance().isIapSupported()
                && InAppPurchaseManager.getInstance().isIapInitialized()) {
            throw new IllegalStateException(
                    "The ShoppingActivity must not be called without IAP support. " +
                            "(It has been initialized, but denied already.");
        }
    }

    /**
     * True only strictly between the start and the end of the window, reading the current time
     * separately for each bound.
     */
    public static boolean isLimitedOfferActive() {

        return promoEndDate != null
                && promoStartDate != null
                && DateUtils.now().after(ShoppingActivity.promoStartDate)
                && DateUtils.now().before(ShoppingActivity.promoEndDate);
    }

    /**
     * Calls the base back handling directly, skipping this class's override, so no "left without
     * buying" tracking is logged after a purchase or a critical error.
     */
    private void leaveScreen() {
        super.onBackPressed();
        finish();
    }

    /**
     * Call this to open the {@link ShoppingActivity} if IAP is initialized and supported.
     * @param context the calling activity
     */
    public static void openIfAvailable(Activity context) {
        // The checks run in order and only the first failing one is logged: IAP initialized, IAP
        // supported, premium state initialized, user not premium. The screen starts only when all
        // four pass, and the opening is tracked when the caller is a BaseActivity.
        Preconditions.checkNotNull(context, "The given context must not be null");

        if (!InAppPurchaseManager.getInstance().isIapInitialized()) {
            Logger.info(TAG, "Not opening the requested ShoppingActivity, because IAP is not initialized yet.");
        } else if (!InAppPurchaseManager.getInstance().isIapSupported()) {
            Logger.info(TAG, "Not opening the requested ShoppingActivity, because IAP is not supported (state is initialized already though).");
        } else if (!InAppPurchaseManager.getInstance().isPremiumStateInitialized()) {
            Logger.info(TAG, "Not opening the requested ShoppingActivity, because premium state is not initialized yet.");
        } else if (InAppPurchaseManager.getInstance().hasPremium()) {
            Logger.info(TAG, "Not opening the requested ShoppingActivity, because the user already has "
                    + "bought the premium version.");
        } else {
            Logger.info(TAG, "IAP step 1/3 - Opening the ShoppingActivity.");

            Intent intent = new Intent(context, ShoppingActivity.class);
            context.startActivity(intent);
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).getIapTracker().logOpened();
            }
        }
    }

    /**
     * Disabling hides every variant button and shows the progress bar; enabling does the opposite.
     */
    private void setButtonsEnabled(boolean enabled) {
        for (View button : variantViews.values()) {
            button.setEnabled(enabled);
            button.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        progressBar.setVisibility(!enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the cashier at most once, and only after IAP is initialized; otherwise it registers
     * this activity with InAppPurchaseManager so that a later premium-state callback can retry.
     */
    private void initCashier() {
        if (cashier == null) {
            if (InAppPurchaseManager.getInstance().isIapInitialized()) {
                Logger.debug(TAG, "Initializing the cashier for the first time.");
                cashier = new Cashier(this, this);
                Logger.debug(TAG, "cashier: " + cashier);
            } else {
                Logger.debug(TAG, "Delaying the cashier initialization, because the iapSupported state"
                        + " hasn't been initialized yet.");
                InAppPurchaseManager.getInstance().addListener(this);
            }
        } else {
            Logger.logOnce(TAG, "The cashier has already been initialized. Nothing to do here.", false);
        }
    }

    @Override
    public void onPremiumStateInitialized2() {
        super.onPremiumStateInitialized2();
        // The work is posted to the UI thread because startCheckout changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Receiving onPremiumStateInitialized event.");
                initCashier();
                // initCashier is expected to succeed at this point; a cashier that is still
                // missing is treated as a broken state and thrown.
                if (cashier == null) {
                    throw new IllegalArgumentException("The cashier must exist after onPremiumStateInitialized() has been called!");
                }

                if (checkoutPending) {
                    Logger.debug(TAG, "startCheckoutAsap is active, starting it now.");
                    // Cleared before the checkout starts, so a repeated callback does not start a
                    // second purchase.
                    checkoutPending = false;
                    startCheckout(pendingVariant);
                }
            }
        });
    }

    /**
     * Hides the buttons first so that no second variant can be clicked while a purchase is
     * pending. The confirmation is tracked even when the purchase has to wait for the cashier, and
     * a later request made before the cashier exists overwrites the pending variant.
     */
    public void startCheckout(ProductVariant variant) {
        setButtonsEnabled(false);

        Logger.info(TAG, "IAP step 2/3 - User confirmed info dialog");
        getIapTracker().logConfirmed();
        initCashier();
        if (cashier == null) {
            Logger.info(TAG, "The cashier isn't available yet, startCheckoutAsap.");
            checkoutPending = true;
            pendingVariant = variant;
        } else {
            cashier.purchase(variant);
        }

    }

    /**
     * A critical error leaves the screen; otherwise the buttons come back so the user can pick a
     * variant again.
     */
    @Override
    public void onError(boolean isIabError, boolean isCritical) {
        Logger.debug(TAG, "ShoppingActivity.onError()");
        if (isCritical) {
            /* We are done here */
            leaveScreen();
        } else {
            /* Make the user able to restart the purchase */
            setButtonsEnabled(true);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result here is treated as belonging to the cashier, which receives it
        // before the base class does.
        Preconditions.checkNotNull(cashier, "Must not receive an activity result without an initialized cashier.");
        Logger.verbose(TAG, "Redirecting the following activity result to the Cashier: " +
                "request code " + requestCode + ", result code: " + resultCode);
        cashier.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Leaving is tracked only for users without premium; the buttons are restored before the
        // base back handling runs.
        if (!InAppPurchaseManager.getInstance().hasPremium()) {
            Logger.info(TAG, "IAP step -2/3 - User left ShoppingActivity without buying anything");
            getIapTracker().logLeft();
        }
        setButtonsEnabled(true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any view setup, so a screen opened while IAP is denied fails at once; the
        // screen is then recorded as seen.
        ensureIapSupported();
        settings.AppSettings.getInstance().setSeenShopping(true);

        /* Handle UI */
        buttonsContainer = (ViewGroup) findViewById(R.id.containerButtonsOnly);
        noThanksContainer = (ViewGroup) findViewById(R.id.containerNoThanks);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        paymentDetailsText = (TextView) findViewById(R.id.txtPaymentDetails);
        LinearLayout purchaseButtonWrapper = (LinearLayout) findViewById(R.id.shoppingSection);

        TextView purchButtonTitle = (TextView) purchaseButtonWrapper.findViewById(R.id.sectionTitle);
        purchButtonTitle.setText(R.string.premium_version);

        String paymentDetailsStr = getText(R.string.no_reoccurring_fees_for_the_lifetime_version) + " "
                + getText(R.string.subscriptions_auto_renewal_and_cancellation);
        paymentDetailsText.setText(paymentDetailsStr);

        variantViews = new HashMap<>();
        // Creates one button per enum constant, in declaration order, with whatever price text is
        // available at that moment; onInventoryLoaded refreshes the prices later.
        for (ProductVariant variant : ProductVariant.values()) {
            View variantButton = createVariantButton(variant);
            variantViews.put(variant, variantButton);
            buttonsContainer.addView(variantButton);
        }

        // A remote config flag decides whether the no-thanks exit is shown.
        boolean showNoThanks = MainApp.getApp().getRemoteConfig()
                .getBoolean("show_shopping_button_no_thanks");
        Logger.debug(TAG, "A/B test show_shopping_button_no_thanks: "
                + showNoThanks);
        noThanksContainer.setVisibility(showNoThanks ? View.VISIBLE : View.GONE);

        // The promo text stays visible only when OtherAppLauncher reports the app installed and
        // the fixed cutoff has not passed; otherwise it is hidden.
        if (OtherAppLauncher.getInstance().isFacebookInstalled()
                && !DateUtils.now().after(DateUtils.parseDate("2018-03-31 23:59:59")))
        {
            /* Nothing to do. Leave the TextView visible */
        } else {
            TextView facebookPromoText = findViewById(R.id.txtFacebookPromo);
            facebookPromoText.setVisibility(View.GONE);
        }

        // During the promotion, the discount of 33 is formatted into the offer string and the
        // offer container is revealed; outside it, the container keeps its layout visibility.
        if (isLimitedOfferActive()) {
            int discount = 33;
            String priceDetail = getString(R.string.limited_offer_get_a_discount_of_x_percent, discount);
            ((TextView) findViewById(R.id.limitedOfferPriceValuePart1)).setText(priceDetail);
            findViewById(R.id.containerLimitedOffer).setVisibility(View.VISIBLE);
        }

        // Runs last, so the cashier is created or deferred only after variantViews exists for the
        // callbacks that use it.
        initCashier();
    }

    @Override
    protected void onDestroy() {
        // The cashier is still null if IAP never finished initializing, which is why this method,
        // onPause and onResume all check for null.
        if (cashier != null) {
            cashier.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cashier != null) {
            cashier.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cashier != null) {
            cashier.resume();
        }
    }

    @Override
    public void onSuccess() {
        Toast.makeText(MainApp.getAppContext(), R.string.premium_purchased_successfully, Toast.LENGTH_LONG).show();
        leaveScreen();
    }

    @Override
    public void onInventoryLoaded() {
        // Only variants whose skuDetails have loaded get a new price text; any exception during
        // formatting is logged and the existing texts stay.
        try {
            Logger.verbose(TAG, "Loaded the IAP inventory in the ShoppingActivity" +
                    "with price details.");
            for (Map.Entry<ProductVariant, View> entry : variantViews.entrySet()) {
                ProductVariant variant = entry.getKey();
                View variantButton = entry.getValue();
                if (variant.skuDetails != null) {

                    TextView price = (TextView) variantButton.findViewById(R.id.txtPrice);
                    price.setText(variant.getPriceText());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Could not calculate/show premium price." + e.toString());
        }
    }

    /**
     * Starts the in-app payment process
     * @param variant The chosen product variant
     * @param v The clicked view
     */
    private void onVariantClicked(ProductVariant variant, View v) {
        startCheckout(variant);
    }

    /**
     * Routes through onBackPressed, so this exit is tracked the same way as the back key.
     */
    public void onClickBtnNoThanks(View v) {
        onBackPressed();
    }

    @Override
    public NavigationSection getNavigationSection() {
        return NavigationSection.PROFILE;
    }

    @Override
    public boolean showsBackButton() {
        return true;
    }

    @Override
    public Integer getThemeStyle() {
        return R.style.AppThemeGray;
    }

    @Override
    public boolean hidesBottomNavigation() {
        return true;
    }

    @Override
    protected int getOuterLayoutResId() {
        return R.layout.activity_outer_base_rd2020;
    }
}
