package iap

import android.app.Activity
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetailsParams
import util.Logger

/**
 * Sells the [ProductVariant]s from [activity]: loads their store details, runs purchase flows and reports to
 * [listener]. While paused, reports wait until [resume].
 */
class Cashier(private var activity: Activity?, private var listener: PremiumListener?) {
    private val manager = InAppPurchaseManager.getInstance()
    private var paused = false
    private val waiting = mutableListOf<(PremiumListener) -> Unit>()

    init {
        loadInventory(null)
    }

    private fun report(event: (PremiumListener) -> Unit) {
        val target = listener ?: return
        if (paused) waiting += event else event(target)
    }

    /** Loads the details of all variants, one query per product kind, then runs [then]. */
    private fun loadInventory(then: (() -> Unit)?) {
        val store = manager.billingClient() ?: return
        val kinds = ProductVariant.values().groupBy { it.skuType }
        var left = kinds.size
        for ((type, variants) in kinds) {
            store.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(variants.map { it.sku }).setType(type).build()) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK)
                    details.orEmpty().forEach { d -> ProductVariant.fromSku(d.sku)?.skuDetails = d }
                if (--left == 0) {
                    report { it.onInventoryLoaded() }
                    then?.invoke()
                }
            }
        }
    }

    /** Opens the store's purchase flow for [variant]; the outcome comes through the listener. */
    fun purchase(variant: ProductVariant) {
        val store = manager.billingClient()
        val host = activity
        if (store == null || host == null) return report { it.onError(true, true) }
        val details = variant.skuDetails ?: return loadInventory {
            if (variant.skuDetails != null) purchase(variant) else report { it.onError(true, false) }
        }
        Logger.info("Cashier", "Starting the purchase of ${variant.sku}")
        manager.activeCashier = this
        val result = store.launchBillingFlow(host, BillingFlowParams.newBuilder().setSkuDetails(details).build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK)
            report { it.onError(true, result.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) }
    }

    internal fun onSuccess() = report { it.onSuccess() }
    internal fun onError(isIabError: Boolean, isCritical: Boolean) = report { it.onError(isIabError, isCritical) }

    /** The store library reports purchases to its listener, not through activity results: nothing to take here. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
        val target = listener ?: return
        val events = waiting.toList()
        waiting.clear()
        events.forEach { it(target) }
    }

    fun release() {
        if (manager.activeCashier === this) manager.activeCashier = null
        activity = null
        listener = null
        waiting.clear()
    }
}
