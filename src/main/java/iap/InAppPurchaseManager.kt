/*
 * InAppPurchaseManager keeps one store client for the process. initialize connects, and the setup
 * result decides whether purchases are supported. refreshPurchases then reads the owned products,
 * sets the premium flag, acknowledges purchases and marks the state known, which calls each
 * waiting listener once. Purchase outcomes arrive in onPurchasesUpdated and go to activeCashier,
 * which Cashier.purchase sets before it opens a flow.
 */
package iap

import android.content.Context
import billing.BillingManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import util.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's connection to the store: whether in-app purchases work here, and whether the user owns a premium
 * [ProductVariant]. Purchase outcomes go to the [Cashier] that started them.
 */
object InAppPurchaseManager : PurchasesUpdatedListener {
    private const val TAG = "InAppPurchaseManager"
    /**
     * The client is null before initialize and after a disconnect, so the next initialize call
     * builds a new one.
     */
    private var client: BillingClient? = null
    private var iapSupported = false
    private var iapInitialized = false
    private var premiumStateInitialized = false
    private var premium = false
    private val listeners = CopyOnWriteArrayList<PremiumListener>()
    private val premiumObservers = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /** The cashier whose purchase flow is open. */
    internal var activeCashier: Cashier? = null

    @JvmStatic
    fun getInstance() = this

    /** Connects to the store once; later calls do nothing while connected. */
    fun initialize(context: Context) {
        if (client != null) return
        val newClient = BillingClient.newBuilder(context.applicationContext).setListener(this).enablePendingPurchases().build()
        client = newClient
        newClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // A non-OK setup code marks purchases unsupported; premiumStateKnown still runs,
                // so waiting listeners hear that premium is false.
                iapSupported = result.responseCode == BillingClient.BillingResponseCode.OK
                iapInitialized = true
                Logger.info(TAG, "Store connection set up, IAP supported: $iapSupported")
                if (iapSupported) refreshPurchases(null) else premiumStateKnown()
            }

            override fun onBillingServiceDisconnected() {
                Logger.warn(TAG, "Store connection lost.")
                // With the client cleared, billingClient returns null and Cashier reports errors
                // until initialize runs again.
                client = null
            }
        })
    }

    /**
     * Callers treat null as "store unavailable": no successful setup, no connection, or a client
     * that is not ready yet.
     */
    internal fun billingClient() = client?.takeIf { iapSupported && it.isReady }

    fun isIapSupported() = iapSupported
    fun isIapInitialized() = iapInitialized
    fun isPremiumStateInitialized() = premiumStateInitialized
    fun hasPremium() = premium

    /** [listener] hears once, when the premium state is known (at once if it is known already). */
    fun addListener(listener: PremiumListener) {
        // A listener added before the state is known waits in the list; one added afterwards is
        // called at once and never stored.
        if (premiumStateInitialized) listener.onPremiumStateInitialized2() else listeners += listener
    }

    /** [observer] hears every change of the premium state. */
    fun observePremium(observer: (Boolean) -> Unit) {
        premiumObservers += observer
    }

    /** Reads the owned products of both kinds from the store, then runs [done]. */
    internal fun refreshPurchases(done: (() -> Unit)?) {
        // Without a usable client, premium keeps its value, but the state is still marked known
        // and done still runs.
        val store = billingClient() ?: return premiumStateKnown().also { done?.invoke() }
        // Subscriptions are queried inside the in-app callback, so both lists are present when
        // premium is set. For example, no in-app purchases and one purchased weekly subscription
        // give premium true.
        store.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, inApp ->
            store.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, subs ->
                setPremium((inApp + subs).any(::grantsPremium))
                (inApp + subs).forEach(::acknowledge)
                premiumStateKnown()
                done?.invoke()
            }
        }
    }

    /**
     * Pending purchases and purchases of products outside ProductVariant never grant premium.
     */
    private fun grantsPremium(purchase: Purchase) =
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.skus.any { ProductVariant.fromSku(it) != null }

    /** A purchase not acknowledged within three days is refunded by the store. */
    private fun acknowledge(purchase: Purchase) {
        // Only purchases that grant premium and are not yet acknowledged are sent to the store.
        if (purchase.isAcknowledged || !grantsPremium(purchase)) return
        billingClient()?.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {
            Logger.info(TAG, "Acknowledged purchase ${purchase.skus}: ${it.responseCode}")
        }
    }

    private fun setPremium(value: Boolean) {
        // Only a real change notifies BillingManager and the observers, so repeated refreshes with
        // the same result stay silent.
        if (premium == value) return
        premium = value
        BillingManager.getInstance().onPurchaseConfirmed(value)
        premiumObservers.forEach { it(value) }
    }

    private fun premiumStateKnown() {
        premiumStateInitialized = true
        listeners.forEach { it.onPremiumStateInitialized2() }
        // Clearing the list after the calls ensures each listener is called only once.
        listeners.clear()
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        Logger.info(TAG, "Purchase flow ended: ${result.responseCode}")
        // activeCashier is read once. It may be null for a purchase no Cashier started; then only
        // the premium flag changes.
        val cashier = activeCashier
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val bought = purchases.orEmpty().filter(::grantsPremium)
                bought.forEach(::acknowledge)
                if (bought.isNotEmpty()) setPremium(true)
                // An OK result whose purchases grant nothing, for example a purchase that is still
                // pending, is reported as a non-store error.
                if (bought.isNotEmpty()) cashier?.onSuccess() else cashier?.onError(false, false)
            }
            // For an already owned product, the purchases are read again, and success is reported
            // only if that read confirms premium.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> refreshPurchases {
                if (premium) cashier?.onSuccess() else cashier?.onError(true, false)
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> cashier?.onError(false, false)
            else -> cashier?.onError(true, result.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
        }
    }
}
