/*
 * Loads RevenueCat offerings and caches live prices, billing periods and product IDs for the
 * lifetime, monthly and six-month plans in shared preferences. It also starts purchases of those
 * plans. Product IDs come from preferences with built-in defaults, and the two subscriptions get a
 * base-plan suffix appended. fetchOfferings writes the found IDs back under the same keys, so
 * purchases made after a fetch use the IDs the store actually offered. Every purchase goes through
 * purchaseProduct, which hands back only CustomerInfo.
 */
package app.billing

import android.app.Activity
import android.content.SharedPreferences
import android.util.Log
import com.revenuecat.purchases.CustomerInfo
import java.util.Locale

/**
 * Handles regular in-app purchases: Lifetime, Monthly, 6-Month.
 */
class RegularPurchaseManager(private val preferences: SharedPreferences) {

    // ---- Product IDs ----

    private fun getLifetimePremiumId(): String =
        preferences.getString("lifeTime_premiumId", "rstream_premium__iap_ios4")
            ?: "rstream_premium__iap_ios4"

    /** Google Play subscription: product_id:base_plan_id */
    private fun getMonthlyPremiumId(): String {
        // The stored value is a base ID without a suffix. fetchOfferings stores only the part
        // before ':', so the suffix is never doubled, e.g. "monthly_premium_ios4" becomes
        // "monthly_premium_ios4:p1m".
        val base = preferences.getString("monthly_premiumId", "monthly_premium_ios4")
            ?: "monthly_premium_ios4"
        val basePlanId = "p1m"
        return "$base:$basePlanId"
    }

    /** Google Play subscription: product_id:base_plan_id */
    private fun getSixMonthPremiumId(): String {
        // Same scheme as the monthly ID with base plan p6m, e.g. "6month_premium_ios4:p6m".
        val base = preferences.getString("six_month_premiumId", "6month_premium_ios4")
            ?: "6month_premium_ios4"
        val basePlanId = "p6m"
        return "$base:$basePlanId"
    }

    // ---- Offerings fetch ----

    /**
     * Fetch all RevenueCat offerings and store live prices/IDs in SharedPreferences.
     *
     * Packages are matched by product ID prefix (before ':') so that subscriptions
     * with a base-plan suffix (e.g. "monthly_premium_ios4:p1m") match correctly.
     */
    fun fetchOfferings(callback: (() -> Unit)? = null) {
        val lifetimeId = getLifetimePremiumId()
        val monthlyId = getMonthlyPremiumId()
        val sixMonthId = getSixMonthPremiumId()
        // Used only to locate the intro package. This key is never written back by the fetch.
        val sixMonthIntroId = preferences.getString("six_month_premiumId_intro", "6month_premium_introductory")
            ?: "6month_premium_introductory"

        RevenueCatManager.fetchOfferings { result ->
            result.onSuccess { offerings ->
                val packages = offerings?.current?.availablePackages
                // When there is no current offering or the package list is empty, nothing is
                // written but the callback still fires.
                if (packages.isNullOrEmpty()) {
                    callback?.invoke()
                    // Exits the whole RevenueCat result handler, not just onSuccess, so the
                    // callback runs once on this path.
                    return@fetchOfferings
                }

                // Find packages — match by full ID or base ID (before ':')
                val monthlyPackage = findPackage(packages, monthlyId)
                val sixMonthPackage = findPackage(packages, sixMonthId)
                val lifetimePackage = findPackage(packages, lifetimeId)

                // Monthly: last paid phase
                if (monthlyPackage != null) {
                    // The last paid phase is the recurring price. For phases [trial 0, intro 1.99,
                    // regular 4.99], this picks 4.99.
                    val phase = monthlyPackage.product.defaultOption?.pricingPhases
                        ?.lastOrNull { it.price.amountMicros > 0 }
                    if (phase != null) {
                        // The formatted price and the micros are joined by the literal "b;b". The
                        // ID is stored without its suffix because getMonthlyPremiumId appends it
                        // again.
                        preferences.edit()
                            .putString("monthly", "${phase.price.formatted}b;b${phase.price.amountMicros}")
                            .putString("monthly_period", formatPeriod(phase.billingPeriod))
                            .putString("monthly_premiumId", monthlyPackage.product.id.substringBefore(':'))
                            .apply()
                        Log.d(TAG, "monthly stored: ${phase.price.formatted}, id=${monthlyPackage.product.id}")
                    }
                }

                // 6-Month: last paid phase
                if (sixMonthPackage != null) {
                    val phase = sixMonthPackage.product.defaultOption?.pricingPhases
                        ?.lastOrNull { it.price.amountMicros > 0 }
                    if (phase != null) {
                        preferences.edit()
                            .putString("6month", "${phase.price.formatted}b;b${phase.price.amountMicros}")
                            .putString("6month_period", formatPeriod(phase.billingPeriod))
                            .putString("six_month_premiumId", sixMonthPackage.product.id.substringBefore(':'))
                            .putString("6monthprice", priceAndMonthly(phase))
                            .apply()
                        // Trial detection
                        val trialPhase = sixMonthPackage.product.defaultOption?.pricingPhases
                            ?.firstOrNull { it.price.amountMicros == 0L }
                        // Reached only when a paid phase was found. The trial key is written only
                        // when a zero-price phase exists, and is left untouched otherwise.
                        if (trialPhase != null) {
                            preferences.edit()
                                .putString("6month_trial", formatPeriod(trialPhase.billingPeriod))
                                .apply()
                        }
                        Log.d(TAG, "6month stored: ${phase.price.formatted}, id=${sixMonthPackage.product.id}")
                    }
                }

                // 6-Month intro: its first paid phase, for the intro paywall
                val introPhase = findPackage(packages, sixMonthIntroId)?.product?.defaultOption?.pricingPhases
                    ?.firstOrNull { it.price.amountMicros > 0 }
                // Unlike the regular plans, this takes the first paid phase, i.e. the intro price.
                // It is stored under its own keys, so the regular six-month values are not
                // overwritten.
                if (introPhase != null) {
                    preferences.edit()
                        .putString("6monthIntroprice", priceAndMonthly(introPhase))
                        .putString("sixmonth_period", formatPeriod(introPhase.billingPeriod))
                        .apply()
                }

                // Lifetime: one-time purchase
                if (lifetimePackage != null) {
                    // Lifetime takes the first paid phase and stores the full product ID, since no
                    // base-plan suffix is added to it.
                    val phase = lifetimePackage.product.defaultOption?.pricingPhases
                        ?.firstOrNull { it.price.amountMicros > 0 }
                    if (phase != null) {
                        preferences.edit()
                            .putString("lifetime", phase.price.formatted)
                            .putString("lifeTime_premiumId", lifetimePackage.product.id)
                            .apply()
                        Log.d(TAG, "lifetime stored: ${phase.price.formatted}, id=${lifetimePackage.product.id}")
                    }
                }

                // Any plan whose package or paid phase was not found keeps its earlier preference
                // values.
                callback?.invoke()
            }
            result.onFailure {
                // A failure writes nothing but still invokes the callback, so waiting callers
                // continue either way.
                Log.e(TAG, "Failed to fetch offerings: ${it.message}")
                callback?.invoke()
            }
        }
    }

    /** Find a package matching by full product ID or base ID (before ':') */
    private fun findPackage(
        packages: List<com.revenuecat.purchases.Package>,
        targetId: String
    ): com.revenuecat.purchases.Package? {
        // The first package in list order whose full ID or base ID matches wins, e.g. target
        // "a:p1m" matches a package "a" or "a:other".
        val targetBase = targetId.substringBefore(':')
        return packages.firstOrNull {
            it.product.id == targetId || it.product.id.substringBefore(':') == targetBase
        }
    }

    /**
     * Builds an ISO 8601 duration, e.g. value 6 with unit MONTH gives "P6M". Any other unit yields
     * an empty string.
     */
    private fun formatPeriod(period: com.revenuecat.purchases.models.Period): String {
        return when (period.unit) {
            com.revenuecat.purchases.models.Period.Unit.DAY -> "P${period.value}D"
            com.revenuecat.purchases.models.Period.Unit.WEEK -> "P${period.value}W"
            com.revenuecat.purchases.models.Period.Unit.MONTH -> "P${period.value}M"
            com.revenuecat.purchases.models.Period.Unit.YEAR -> "P${period.value}Y"
            else -> ""
        }
    }

    /** "<price>:<price a month>", e.g. 4.99 every 6 months gives "4.99:0.83". */
    private fun priceAndMonthly(phase: com.revenuecat.purchases.models.PricingPhase): String {
        val period = phase.billingPeriod
        // Units other than year and month count as one month, so for a weekly plan the monthly
        // figure equals the full price. A price of 29.99 per year gives "29.99:2.50".
        val months = when (period.unit) {
            com.revenuecat.purchases.models.Period.Unit.YEAR -> 12 * period.value
            com.revenuecat.purchases.models.Period.Unit.MONTH -> period.value
            else -> 1
        }
        // Converts micros to currency units, e.g. 4990000 becomes 4.99.
        val price = phase.price.amountMicros / 1_000_000.0
        // Locale.US makes '.' the decimal separator on every device, so it cannot clash with the
        // ':' separator.
        return String.format(Locale.US, "%.2f:%.2f", price, price / months)
    }

    // ---- Purchase flows ----

    /**
     * Purchase a product by ID.
     */
    fun purchaseProduct(
        activity: Activity,
        productId: String,
        onResult: (Result<CustomerInfo>) -> Unit
    ) {
        // An empty ID fails at once, without calling RevenueCatManager.
        if (productId.isEmpty()) {
            onResult(Result.failure(Exception("No product ID available")))
            return
        }
        // Only the CustomerInfo part of a successful result is passed on. Failures keep their
        // original exception.
        RevenueCatManager.purchase(activity, productId) { result ->
            result.fold(
                onSuccess = { onResult(Result.success(it.second)) },
                onFailure = { onResult(Result.failure(it)) }
            )
        }
    }

    /** Purchase lifetime (one-time). */
    fun purchaseLifetime(activity: Activity, onResult: (Result<CustomerInfo>) -> Unit) {
        purchaseProduct(activity, getLifetimePremiumId(), onResult)
    }

    /** Purchase monthly subscription. */
    fun purchaseMonthly(activity: Activity, onResult: (Result<CustomerInfo>) -> Unit) {
        purchaseProduct(activity, getMonthlyPremiumId(), onResult)
    }

    /** Purchase 6-month subscription. */
    fun purchaseSixMonth(activity: Activity, onResult: (Result<CustomerInfo>) -> Unit) {
        purchaseProduct(activity, getSixMonthPremiumId(), onResult)
    }

    companion object {
        private const val TAG = "RegularRevenueCatMgr"
    }
}
