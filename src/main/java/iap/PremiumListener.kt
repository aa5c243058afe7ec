package iap

/** Told about the premium state and the purchase flow. */
interface PremiumListener {
    /** The store connection is set up and the premium state is known. */
    fun onPremiumStateInitialized2()

    /** A purchase failed; [isCritical] when buying is not possible at all. */
    fun onError(isIabError: Boolean, isCritical: Boolean)

    /** A purchase made the user premium. */
    fun onSuccess()

    /** The variants' store details (prices) are loaded. */
    fun onInventoryLoaded()
}
