/*
 * Sells the one-time Remove Ads product through RevenueCatManager. On success it records in shared
 * preferences that ads are purchased and should not show. The product ID comes from preferences
 * with a built-in default. getRemoveAdsPrice reads the price from offerings the caller has already
 * fetched and caches it under removeAdsPrice.
 */
package app.billing

import android.app.Activity
import android.content.SharedPreferences
import com.revenuecat.purchases.Offerings

/**
 * Handles the one-time "Remove Ads" purchase.
 */
class RemoveAdsManager(private val preferences: SharedPreferences) {

    interface ResultListener {
        fun onResult(success: Boolean, message: String?)
    }

    // ---- Product ID ----

    fun getRemoveAdsPremiumId(): String =
        preferences.getString("remove_ads_premiumId", "new_adsremove_iap_ios4")
            ?: "new_adsremove_iap_ios4"

    // ---- Purchase ----

    /**
     * Purchase Remove Ads.
     */
    fun purchaseRemoveAds(activity: Activity, listener: ResultListener) {
        purchaseRemoveAdsWithCallback(activity) { success, msg -> listener.onResult(success, msg) }
    }

    fun purchaseRemoveAdsWithCallback(activity: Activity, onResult: (Boolean, String?) -> Unit) {
        val productId = getRemoveAdsPremiumId()
        RevenueCatManager.purchase(activity, productId) { result ->
            val error = result.exceptionOrNull()
            if (error == null) {
                // Both flags go in one edit, so they are applied together before the callback
                // runs.
                preferences.edit()
                    .putBoolean("removeAdsPurchased", true)
                    .putBoolean("showAds", false)
                    .apply()
                onResult(true, null)
            } else {
                onResult(false, error.message)
            }
        }
    }

    // ---- Offerings helper (extract Remove Ads price from already-fetched offerings) ----

    /**
     * Extract the Remove Ads price from the already-fetched Offerings
     * and store it in SharedPreferences when found.
     */
    fun getRemoveAdsPrice(offerings: Offerings?): String? {
        val productId = getRemoveAdsPremiumId()
        val basePrefix = productId.substringBefore(':')
        // Matches by full ID or by the part before ':', and the first match in list order wins.
        val package_ = offerings?.current?.availablePackages
            ?.firstOrNull { it.product.id == productId || it.product.id.substringBefore(':') == basePrefix }
        // Returns null, and writes nothing, when the offerings, the current offering or a matching
        // package is missing. The value is the product's formatted price, not a pricing phase.
        return package_?.product?.price?.formatted?.also {
            preferences.edit().putString("removeAdsPrice", it).apply()
        }
    }
}
