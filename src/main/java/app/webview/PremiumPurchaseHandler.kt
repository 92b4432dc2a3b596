/*
 * Turns deep-link URLs from a web view into in-app purchase and restore flows, and keeps the
 * resulting premium state in the app's private shared preferences. handleDeepLink splits the URL
 * on "/", reads the fourth and fifth segments, and routes them to purchaseFromUserDetails,
 * purchaseProduct or a SplashScreen restart. Every purchase first passes
 * checkExistingSubscription, which asks RevenueCatManager for a pro entitlement and may offer a
 * restore instead. A successful purchase reaches applyPurchaseResult, which writes one exclusive
 * plan flag plus shared premium flags, logs an analytics event and then shows a dialog or restarts
 * the app. All steps share the single prefs instance, and dialogs and toasts raised from billing
 * callbacks are posted with runOnUiThread.
 */
package app.webview

import app.billing.RevenueCatManager

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.CustomerInfo
import com.ixnonor.crafts.R
import com.ixnonor.crafts.activity.SplashScreen

import org.json.JSONObject

/**
 * Uses context for preferences, dialogs, toasts and intents, and activity as the purchase host,
 * for runOnUiThread and for finish().
 */
class PremiumPurchaseHandler(
    private val context: Context,
    private val activity: Activity
) {
    /**
     * The preferences file is named after the package; it holds the plan flags ("purchased",
     * "monthlySubscribed", "sixMonthSubscribed"), "premiumapp", "appOpened" and the product id
     * overrides.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    // ─── Analytics ───────────────────────────────────────────────────────────

    private fun logAnalyticsEvent(eventName: String) {
        try {
            val analytics = FirebaseAnalytics.getInstance(context)
            val params = Bundle().apply {
                // Attaches the stored "languageset" value, or "en" when unset, to every event; any
                // exception is only printed, so analytics never stops a purchase flow.
                putString("language", context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString("languageset", "en"))
            }
            analytics.logEvent(eventName, params)
        } catch (ex: Exception) { ex.printStackTrace() }
    }

    // ─── Navigation ──────────────────────────────────────────────────────────

    private fun openSplashScreen(prefsPlan: String) {
        try {
            // Marks the app as opened so a later purchase skips the congratulation dialog and
            // restarts directly.
            prefs.edit().putBoolean("appOpened", true).apply()
            val intent = Intent(context, SplashScreen::class.java)
            // NEW_TASK lets the launch work when context is not an Activity; CLEAR_TOP removes
            // anything stacked above an existing SplashScreen.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            context.startActivity(intent)
            // Finishing the hosting activity keeps back navigation from returning to the web view.
            activity.finish()
        } catch (ex: Exception) { ex.printStackTrace() }
    }

    // ─── Post-Purchase Handling ───────────────────────────────────────────────

    private fun applyPurchaseResult(plan: String, customerInfo: CustomerInfo) {
        try {
            // Each known plan sets its own flag and clears the other two, so at most one plan flag
            // is left true; an unrecognised plan matches no branch, leaves the plan flags as they
            // were, but still gets the premium flags below.
            when (plan) {
                "lifetime" -> {
                    prefs.edit()
                        .putBoolean("purchased", true)
                        .putBoolean("monthlySubscribed", false)
                        .putBoolean("sixMonthSubscribed", false)
                        .apply()
                }
                "monthly" -> {
                    prefs.edit()
                        .putBoolean("monthlySubscribed", true)
                        .putBoolean("purchased", false)
                        .putBoolean("sixMonthSubscribed", false)
                        .apply()
                }
                "sixmonth" -> {
                    prefs.edit()
                        .putBoolean("sixMonthSubscribed", true)
                        .putBoolean("purchased", false)
                        .putBoolean("monthlySubscribed", false)
                        .apply()
                }
            }

            // Written for every plan: premium is on, the one-time legacy check in handleDeepLink
            // is switched off, and the new-premium marker is set.
            prefs.edit()
                .putBoolean("premiumapp", true)
                .putBoolean("makeOldUserPurchaseCheck", false)
                .putBoolean("assistantNewPremium", true)
                .apply()

            logAnalyticsEvent("premiumpurchased")

            // On a fresh install appOpened is false, so the first purchase shows the dialog (which
            // sets it to true); any purchase after that restarts straight away.
            val appOpened = prefs.getBoolean("appOpened", false)
            if (!appOpened) {
                activity.runOnUiThread { showPremiumDialog() }
            } else {
                val prefsPlan = prefs.getString("prefsPlan", "") ?: ""
                openSplashScreen(prefsPlan)
            }
        } catch (ex: Exception) { ex.printStackTrace() }
    }

    private fun showPremiumDialog() {
        try {
            // Set before the dialog appears, so even if the app dies before RESTART is tapped the
            // next purchase skips the dialog.
            prefs.edit().putBoolean("appOpened", true).apply()
            val builder = AlertDialog.Builder(context)
            // The dialog cannot be cancelled, so RESTART is the only way out.
            builder.setTitle("Premium User")
                .setMessage("Congrats! You're a Premium user.")
                .setCancelable(false)
                .setPositiveButton("RESTART") { _, _ ->
                    val prefsPlan = prefs.getString("prefsPlan", "") ?: ""
                    // Cleared again here so the restarted app does not rerun the legacy check in
                    // handleDeepLink.
                    prefs.edit().putBoolean("makeOldUserPurchaseCheck", false).apply()
                    openSplashScreen(prefsPlan)
                }
                .create()
                .show()
        } catch (ex: Exception) { ex.printStackTrace() }
    }

    // ─── Purchase Actions ────────────────────────────────────────────────────

    private fun purchaseProduct(productId: String, prefsPlan: String) {
        // The purchase only starts inside this callback: immediately when no pro entitlement
        // exists, or after the user picks Continue in the entitlement dialog.
        checkExistingSubscription {
            try {
                RevenueCatManager.purchase(activity, productId) { result ->
                    result.onSuccess { applyPurchaseResult(prefsPlan, it.second) }
                    // Failures are only logged; preferences stay untouched and nothing is shown to
                    // the user.
                    result.onFailure { Log.d("RCPersonData", "Purchase failed [$prefsPlan]: ${it.message}") }
                }
            } catch (ex: Exception) { ex.printStackTrace() }
        }
    }

    // ─── Subscription Check ───────────────────────────────────────────────────

    private fun runWithSubscriptionCheck(action: () -> Unit) {
        // Acts as a notice rather than a choice: the only button is OK, which runs the action, and
        // the action then still goes through checkExistingSubscription, so a second dialog may
        // follow.
        try {
            activity.runOnUiThread {
                val builder = AlertDialog.Builder(context)
                builder.setTitle("You already have another subscription")
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                        action()
                    }
                    .create()
                    .show()
            }
        } catch (ex: Exception) { ex.printStackTrace() }
    }

    // When a pro entitlement already exists, offer a restore instead of running the action
    private fun checkExistingSubscription(action: () -> Unit) {
        // Restore calls restorePurchases and never runs the action; Continue runs it; with no pro
        // entitlement the action runs at once on the UI thread.
        RevenueCatManager.checkProEntitlement { hasPro ->
            activity.runOnUiThread {
                if (hasPro) {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(context.getString(R.string.hello))
                        .setMessage(context.getString(R.string.realtime_purchase_robot_setup_update))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.restore_subscription)) { _, _ ->
                            restorePurchases()
                        }
                        .setNegativeButton(context.getString(R.string._continue)) { dialog, _ ->
                            dialog.dismiss()
                            action()
                        }
                        .show()
                } else {
                    action()
                }
            }
        }
    }

    private fun restorePurchases() {
        RevenueCatManager.restorePurchases { result ->
            result.onSuccess { info ->
                val hasAnyEntitlement = info.entitlements.active.containsKey("pro")
                    || info.activeSubscriptions.isNotEmpty()

                if (!hasAnyEntitlement) {
                    activity.runOnUiThread { showNoPurchasesToast() }
                } else {
                    // Only the first active subscription is matched, by substring and in this
                    // order; for example "monthly_premium_ios4" contains "monthly_premium" and
                    // sets monthlySubscribed. Unlike applyPurchaseResult, the other plan flags are
                    // not cleared, and with no active subscription only premiumapp is set.
                    val activeSub = info.activeSubscriptions.firstOrNull()
                    activeSub?.let {
                        when {
                            it.contains("rstream_premium__iap") ->
                                prefs.edit().putBoolean("purchased", true).apply()
                            it.contains("monthly_premium") ->
                                prefs.edit().putBoolean("monthlySubscribed", true).apply()
                            it.contains("6month_premium") ->
                                prefs.edit().putBoolean("sixMonthSubscribed", true).apply()
                        }
                    }
                    prefs.edit().putBoolean("premiumapp", true).apply()
                    // After a restore the app restarts through SplashScreen without showing the
                    // premium dialog.
                    activity.runOnUiThread { openAppAfterRestore() }
                }
            }
            result.onFailure {
                Log.d("RCPersonData", "Restore failed: ${it.message}")
                // The toast is posted to the UI thread because this callback is handled outside
                // it.
                activity.runOnUiThread { showRestoreFailedToast() }
            }
        }
    }

    private fun openAppAfterRestore() = openSplashScreen("")

    private fun showNoPurchasesToast() {
        Toast.makeText(context, "You don't have any purchases to restore.", Toast.LENGTH_SHORT).show()
    }

    private fun showRestoreFailedToast() {
        Toast.makeText(context, "Restore failed. Please try again.", Toast.LENGTH_SHORT).show()
    }

    // ─── Deep Link Handler ────────────────────────────────────────────────────

    fun handleDeepLink(url: String) {
        val splitUrl = url.split("/")
        Log.d("RCPersonData", "splitUrl: $url")
        var position = 0

        try {
            // One-time step: the default true makes it run on the first link, and the flag is
            // cleared before the check. Users already holding any plan flag or
            // ConsumablePremiumFullApp get assistantNewPremium, the rest get
            // newAssistantParameter. It runs even for URLs too short to route.
            val oldUserPurchaseCheck = prefs.getBoolean("makeOldUserPurchaseCheck", true)
            if (oldUserPurchaseCheck) {
                prefs.edit().putBoolean("makeOldUserPurchaseCheck", false).apply()
                if (prefs.getBoolean("purchased", false) ||
                    prefs.getBoolean("monthlySubscribed", false) ||
                    prefs.getBoolean("sixMonthSubscribed", false) ||
                    prefs.getBoolean("ConsumablePremiumFullApp", false)) {
                    prefs.edit().putBoolean("assistantNewPremium", true).apply()
                } else {
                    prefs.edit().putBoolean("newAssistantParameter", true).apply()
                }
            }
        } catch (ex: Exception) { ex.printStackTrace() }

        // With fewer than four parts nothing is routed and the parts are not logged.
        if (splitUrl.size < 4) return

        val slug1 = splitUrl[3].trim()
        // slug2 is "" when the URL has no fifth part, which disables every branch that needs it.
        val slug2 = if (splitUrl.size > 4) splitUrl[4].trim() else ""

        // Handle onboarding + premium slug
        if (slug1 == "onboarding" && slug2.isNotEmpty()) {
            // For onboarding the same slug2 is used twice: here for the "iap" key and below for
            // gender and food.
            try { purchaseFromUserDetails(slug2) } catch (ex: Exception) { ex.printStackTrace() }
        }

        // Store gender and food preferences
        if ((slug1 == "onboarding" || slug1 == "changePref" || url.contains("skip")) && slug2.isNotEmpty()) {
            try {
                val obj = JSONObject(slug2)
                prefs.edit()
                    .putString("g", obj.optString("gender", ""))
                    .putString("f", obj.optString("food", ""))
                    .apply()
            } catch (ex: Exception) { ex.printStackTrace() }
        }

        // Handle introductory slug
        if (slug1 == "introductory") {
            try {
                // slug2 is ignored here; the product id comes from the stored override or the
                // built-in default.
                val sixMonthIntroId = prefs.getString("six_month_premiumId_intro", "6month_premium_yearly_annual_india") ?: ""
                // A current monthly subscriber sees the notice dialog before the six-month
                // purchase starts.
                if (prefs.getBoolean("monthlySubscribed", false)) {
                    runWithSubscriptionCheck { purchaseSixMonthAfterCheck(sixMonthIntroId) }
                } else {
                    purchaseProduct(sixMonthIntroId, "sixmonth")
                }
            } catch (ex: Exception) { ex.printStackTrace() }
        }

        // Handle changePref slug
        if (slug1 == "changePref" && slug2.isNotEmpty()) {
            try {
                val isPremium = prefs.getBoolean("purchased", false) ||
                    prefs.getBoolean("monthlySubscribed", false) ||
                    prefs.getBoolean("sixMonthSubscribed", false) ||
                    prefs.getBoolean("ConsumablePremiumFullApp", false)
                // premiumapp is recomputed from the stored flags, so it can be turned off here as
                // well as on.
                prefs.edit().putBoolean("premiumapp", isPremium).apply()
                val intent = Intent(context, SplashScreen::class.java)
                // The raw slug2 text is handed to SplashScreen unparsed under "personData".
                intent.putExtra("personData", slug2)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
                activity.finish()
            } catch (ex: Exception) { ex.printStackTrace() }
        }

        // Handle premium slug
        if (slug1 == "premium" && slug2.isNotEmpty()) {
            try { purchaseFromUserDetails(slug2) } catch (ex: Exception) { ex.printStackTrace() }
        }

        // Runs after all routing, so it still logs after finish() has been called in an earlier
        // branch.
        for (part in splitUrl) {
            Log.d("RCPersonData", "[$position] $part")
            position++
        }
    }

    // ─── Purchase from user details (getIAPType) ─────────────────────────────

    fun purchaseFromUserDetails(userDetails: String) {
        try {
            val obj = JSONObject(userDetails)
            // Missing "iap" yields "", which falls through to the unknown-type log below.
            val iap = obj.optString("iap", "")
            val iapType = iap.trim()

            // Both "6month" and "6monthintro" record the plan as "sixmonth"; only the product id
            // and the analytics event differ.
            when (iapType) {
                "lifetime" -> {
                    logAnalyticsEvent("onboardingLifetimeClicked")
                    // The elvis fallback applies only when null is stored under the key; an unset
                    // key already returns the default id.
                    val productId = prefs.getString("lifeTime_premiumId", "rstream_premium__iap_ios4") ?: ""
                    purchaseProduct(productId, "lifetime")
                }
                "monthly" -> {
                    logAnalyticsEvent("onboardingMonthlyClicked")
                    val productId = prefs.getString("monthly_premiumId", "monthly_premium_ios4") ?: ""
                    // Switching from six-month to monthly shows the notice first; the reverse
                    // check is in the "6month" branch.
                    if (prefs.getBoolean("sixMonthSubscribed", false)) {
                        runWithSubscriptionCheck { purchaseMonthlyPlan(productId) }
                    } else {
                        purchaseProduct(productId, "monthly")
                    }
                }
                "6month" -> {
                    logAnalyticsEvent("onboardingSixMonthClicked")
                    val productId = prefs.getString("six_month_premiumId", "6month_premium_ios4") ?: ""
                    if (prefs.getBoolean("monthlySubscribed", false)) {
                        runWithSubscriptionCheck { purchaseSixMonthPlan(productId) }
                    } else {
                        purchaseProduct(productId, "sixmonth")
                    }
                }
                "6monthintro" -> {
                    logAnalyticsEvent("sixmonthIntroClicked")
                    val productId = prefs.getString("six_month_premiumId_intro", "6month_premium_yearly_annual_india") ?: ""
                    if (prefs.getBoolean("monthlySubscribed", false)) {
                        runWithSubscriptionCheck { purchaseSixMonthIntro(productId) }
                    } else {
                        purchaseProduct(productId, "sixmonth")
                    }
                }
                else -> Log.d("RCPersonData", "Unknown iap type: $iapType")
            }
        } catch (ex: Exception) {
            // Invalid JSON ends up here, so no purchase starts and no flags change.
            Log.d("RCPersonData", "getIAPType error: ${ex.message}")
            ex.printStackTrace()
        }
    }

    // ─── Individual Purchase Helpers ─────────────────────────────────────────

    private fun purchaseSixMonthAfterCheck(productId: String) = purchaseProduct(productId, "sixmonth")

    /**
     * Like the other helpers, only fixes the plan name passed to purchaseProduct.
     */
    private fun purchaseSixMonthIntro(productId: String) = purchaseProduct(productId, "sixmonth")

    private fun purchaseMonthlyPlan(productId: String) = purchaseProduct(productId, "monthly")

    private fun purchaseSixMonthPlan(productId: String) = purchaseProduct(productId, "sixmonth")
}
