/*
 * Starts consumable purchases through RevenueCatManager for two products, a single article unlock
 * and a full-app unlock. On success it records the local purchase time in shared preferences,
 * under a separate key for each product. Each product ID is read from preferences at purchase time
 * and falls back to a built-in default, so a stored override changes the next purchase. The
 * listener-based entry points only adapt to the lambda versions, which hold the logic.
 */
package app.billing

import android.app.Activity
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Handles consumable purchases: article unlock and full-app unlock.
 */
class ConsumablePurchaseManager(private val preferences: SharedPreferences) {

    /**
     * Callback for Java-style callers: message is null on success and carries the error message on
     * failure.
     */
    interface ResultListener {
        fun onResult(success: Boolean, message: String?)
    }

    // ---- Product IDs ----

    fun getArticlePremiumId(): String =
        preferences.getString("articles_premiumId", "article_premium_iap_ios4")
            ?: "article_premium_iap_ios4"

    fun getFullAppPremiumId(): String =
        preferences.getString("fullAppConsumable_premiumId", "unlockappfull_7_iap_ios4")
            ?: "unlockappfull_7_iap_ios4"

    // ---- Purchase ----

    /**
     * Purchase a single article unlock.
     * On success: saves purchase date to SharedPreferences.
     */
    fun purchaseArticle(activity: Activity, listener: ResultListener) {
        purchaseArticleWithCallback(activity) { success, msg -> listener.onResult(success, msg) }
    }

    /**
     * Success means the RevenueCat result carries no exception. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so code in onResult already sees
     * the new date.
     */
    fun purchaseArticleWithCallback(activity: Activity, onResult: (Boolean, String?) -> Unit) {
        val productId = getArticlePremiumId()
        RevenueCatManager.purchase(activity, productId) { result ->
            val error = result.exceptionOrNull()
            if (error == null) {
                // Formatted as year-month-day hour:minute:second in the device time zone and
                // default locale, with a new formatter built on each call.
                val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)
                preferences.edit().putString("articlePurchaseDate", now).apply()
                onResult(true, null)
            } else {
                onResult(false, error.message)
            }
        }
    }

    /**
     * Purchase a full-app unlock.
     * On success: saves purchase date to SharedPreferences.
     */
    fun purchaseFullApp(activity: Activity, listener: ResultListener) {
        purchaseFullAppWithCallback(activity) { success, msg -> listener.onResult(success, msg) }
    }

    /**
     * Same flow as the article purchase, but it writes fullAppConsumablePurchaseDate and also logs
     * the failure message.
     */
    fun purchaseFullAppWithCallback(activity: Activity, onResult: (Boolean, String?) -> Unit) {
        val productId = getFullAppPremiumId()
        RevenueCatManager.purchase(activity, productId) { result ->
            val error = result.exceptionOrNull()
            if (error == null) {
                val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)
                preferences.edit().putString("fullAppConsumablePurchaseDate", now).apply()
                onResult(true, null)
            } else {
                Log.e("sevenDayCheck", "Error: ${error.message}")
                onResult(false, error.message)
            }
        }
    }
}
