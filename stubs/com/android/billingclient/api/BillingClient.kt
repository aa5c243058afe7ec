// Stand-in for Google Play Billing (com.android.billingclient:billing 4.x/5.x): off a device there is no Play
// Store to talk to. Only the members iap.* calls, with the library's names. The store is StoreStandIn: it owns
// nothing and declines every purchase (unpaid) unless a test puts products into `owned` or sets `approvePurchases`.
// Answers arrive on the main thread, as the library's do.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** The store side: what the user owns and whether a purchase flow ends paid. */
object StoreStandIn {
    @JvmField val owned = mutableSetOf<String>()
    @JvmField var approvePurchases = false
    @JvmField var billingAvailable = true
    @JvmField val prices = mutableMapOf<String, String>()
    internal val acknowledged = mutableSetOf<String>()
    internal fun price(sku: String) = prices[sku] ?: "1.99 €"
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class SkuDetails(val sku: String, val type: String, val price: String)

class Purchase(val skus: ArrayList<String>, val purchaseToken: String, val isAcknowledged: Boolean) {
    /**
     * Fixed at PURCHASED in this stub, whereas the library reports PENDING while a purchase still
     * awaits payment.
     */
    val purchaseState get() = PurchaseState.PURCHASED

    object PurchaseState { const val UNSPECIFIED_STATE = 0; const val PURCHASED = 1; const val PENDING = 2 }
}

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails!!)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) }
fun interface SkuDetailsResponseListener { fun onSkuDetailsResponse(result: BillingResult, details: List<SkuDetails>?) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(result: BillingResult) }

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0; const val USER_CANCELED = 1; const val SERVICE_UNAVAILABLE = 2; const val BILLING_UNAVAILABLE = 3
        const val DEVELOPER_ERROR = 5; const val ERROR = 6; const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType { const val INAPP = "inapp"; const val SUBS = "subs" }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * A no-op that build() never checks; in the library build() throws
         * IllegalArgumentException unless this was called.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    private val main = Handler(Looper.getMainLooper())
    private val skuTypes = mutableMapOf<String, String>()
    var isReady = false
        private set

    private fun result(code: Int) = BillingResult(code)

    fun startConnection(listener: BillingClientStateListener) = main.post {
        isReady = StoreStandIn.billingAvailable
        listener.onBillingSetupFinished(result(if (isReady) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE))
    }

    fun endConnection() { isReady = false }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = main.post {
        if (!isReady) return@post listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE), null)
        params.skus.forEach { skuTypes[it] = params.type }
        // Answers every requested SKU, with its price from prices or the default, whereas the
        // library returns details only for products that exist in the Play Console and leaves
        // unknown IDs out.
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), params.skus.map { SkuDetails(it, params.type, StoreStandIn.price(it)) })
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) = main.post {
        if (!isReady) return@post listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE), emptyList())
        val purchases = StoreStandIn.owned.filter { (skuTypes[it] ?: skuType) == skuType }
            .map { Purchase(arrayListOf(it), "token-$it", it in StoreStandIn.acknowledged) }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases)
    }

    /** Opens the purchase flow; its outcome goes to the client's PurchasesUpdatedListener. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return result(BillingResponseCode.SERVICE_UNAVAILABLE)
        val sku = params.skuDetails.sku
        main.post {
            when {
                sku in StoreStandIn.owned -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
                !StoreStandIn.approvePurchases -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
                else -> {
                    StoreStandIn.owned += sku
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(Purchase(arrayListOf(sku), "token-$sku", false)))
                }
            }
        }
        return result(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = main.post {
        StoreStandIn.acknowledged += params.purchaseToken.removePrefix("token-")
        listener.onAcknowledgePurchaseResponse(result(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_UNAVAILABLE))
    }

    companion object { @JvmStatic fun newBuilder(context: Context) = Builder(context) }
}
