package iap

import androidx.annotation.StringRes
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.quarinex.horsescanner.R

/** The premium products on sale; each one makes the user premium. */
enum class ProductVariant(val sku: String, val skuType: String, @JvmField @StringRes val title: Int) {
    WEEKLY_1("premium_weekly_1", BillingClient.SkuType.SUBS, R.string.premium_variant_weekly),
    MONTHLY_1("premium_monthly_1", BillingClient.SkuType.SUBS, R.string.premium_variant_monthly),
    LIFETIME("premium_lifetime", BillingClient.SkuType.INAPP, R.string.premium_variant_lifetime);

    /** The store's details, once the inventory is loaded. */
    @JvmField
    var skuDetails: SkuDetails? = null

    fun getPriceText(): CharSequence = skuDetails?.price ?: "…"

    companion object {
        @JvmStatic
        fun fromSku(sku: String) = values().firstOrNull { it.sku == sku }
    }
}
