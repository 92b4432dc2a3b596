/*
 * Shows an introductory six-month premium offer as a local HTML page in a WebView and turns the
 * page's navigation requests into native actions such as purchase, restore, privacy pages and
 * closing. onCreate first decides whether to show anything at all, then builds the page URL and
 * either loads it or shows a no-internet dialog. PaywallWebViewClient and JavascriptBridge both
 * push prices cached in SharedPreferences into the page by calling its setIAPValues function.
 * Purchases and restores run through RevenueCatManager callbacks, which switch back to the UI
 * thread before they show toasts or start activities. Each path into the app from a purchase,
 * restore or skip goes through openSplashScreen, which cancels the daily reminder alarm and marks
 * the app as opened.
 */
package com.ixnonor.crafts.newOnboarding

import app.billing.RevenueCatManager

import app.analytics.AnalyticsTracker

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.google.android.play.core.review.ReviewManagerFactory
import com.revenuecat.purchases.CustomerInfo
import com.ixnonor.crafts.R
import com.ixnonor.crafts.activity.SplashScreen
import com.ixnonor.crafts.onboarding_activity.PrivacyAndTerms
import com.ixnonor.crafts.onboarding_activity.oneTime.sendNotification

import base.AppRequestValues

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Calendar

class PaywallActivityIntro : AppCompatActivity() {
    /**
     * Registered in onCreate because activity result launchers must be registered before the
     * activity is started; the result is only logged, so a denial does not change the flow.
     */
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    private var pageLoaded = false
    /**
     * Rebuilt on every read, so it reflects the current night mode and whatever buildQuery returns
     * at that moment; it reads appRequestValues, so it is valid only after onCreate has set that
     * field.
     */
    private val introPageUrl: String
        get() {
            val base =
                 "file:///android_asset/introductory/newPremium.html?"
            // The query goes directly after "?", and both suffixes begin with "&", so they add
            // further parameters, e.g. "...newPremium.html?<query>&android&dark" in night mode.
            val queryPart = appRequestValues.buildQuery(this)
            // Only the night bits of uiMode are compared, so both UI_MODE_NIGHT_NO and an
            // undefined night mode give the plain "&android" suffix.
            val suffix = if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                "&android&dark"
            } else {
                "&android"
            }
            return "$base$queryPart$suffix"
        }
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var webView: WebView
    /**
     * Main-looper handler used for the one-second delayed price resend and to move bridge calls
     * off the JavaScript thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var appRequestValues: AppRequestValues
    /**
     * Keeps the URL of the last load so the retry button in showNetworkErrorDialog can load it
     * again.
     */
    private var currentUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_paywall_intro)
        // With edge-to-edge drawing the content would sit under the status and navigation bars, so
        // the root view is padded by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val i = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(i.left, i.top, i.right, i.bottom)
            insets
        }

        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                Log.d("PaywallIntro", "permission granted")
            } else {
                Log.d("PaywallIntro", "permission denied")
            }
        }
        // Every flag and cached price in this class is read from and written to this one
        // preferences file, named after the package.
        sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
        appRequestValues = AppRequestValues(this, null, null)
        // Runs on every create, including the first-launch pass below that closes at once, so
        // those events are logged even when no page is shown.
        logPaywallOpenedEvents()

        // On the very first launch this only sets "alarmset", schedules the daily alarm when
        // notifications are allowed, and closes; the paywall page is shown only from the second
        // launch on. The flag is written before scheduling, so a skipped or failed schedule is
        // never retried.
        if (!sharedPreferences.getBoolean("alarmset", false)) {
            sharedPreferences.edit().putBoolean("alarmset", true).apply()
            scheduleNotificationAlarm()
            finish()
            return
        }

        // webView is initialized only here, so members that read the field can be used only after
        // the first-launch check has passed.
        webView = findViewById(R.id.bannerWebView)
        setupWebView()
        currentUrl = introPageUrl
        // When offline nothing loads; the dialog's Try again button repeats this check before it
        // loads the same URL.
        if (isOnline(this)) webView.loadUrl(currentUrl)
        else createNoInternetDialog(this, currentUrl, webView)?.show()

        // Back steps through the WebView's history first and closes the screen only when there is
        // no earlier page.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
    }

    /**
     * The three events are sent together, and any exception from the tracker is printed and
     * ignored so the screen still opens.
     */
    private fun logPaywallOpenedEvents() {
        try {
            AnalyticsTracker.forActivity(this).logEvent("NotBuyLastPageIntro")
            AnalyticsTracker.forActivity(this).logEvent("NotBuyLastPageHome")
            AnalyticsTracker.forActivity(this).logEvent("notEnterLastPage")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks at most once per install: the flag is stored before launching, so later page requests
     * do nothing even if the user dismissed the system prompt. Below API 33, or once the
     * permission is granted, nothing is asked.
     */
    private fun requestNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (!sharedPreferences.getBoolean("NotifyPermissionAsked", false)) {
                    sharedPreferences.edit().putBoolean("NotifyPermissionAsked", true).apply()
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Marks the offer as viewed before any other check, so the flag is set even when the user
     * already owns premium or the purchase fails.
     */
    private fun startIntroPurchase(url: String) {
        try {
            sharedPreferences.edit().putBoolean("onTimeOfferViewed", true).apply()
            val id = sharedPreferences.getString(
                "six_month_premiumId_intro",
                "6month_premium_introductory"
            ) ?: "6month_premium_introductory"
            // The stored id gets a ":p6m" suffix for the purchase, e.g. the default gives
            // "6month_premium_introductory:p6m"; handleCustomerInfo receives the id without the
            // suffix.
            val productId = id + ":p6m"

            // Anyone who already owns premium goes straight on to the app, skipping the purchase
            // and the subscription dialog.
            if (sharedPreferences.getBoolean("purchased", false)
                || sharedPreferences.getBoolean("monthlySubscribed", false)
                || sharedPreferences.getBoolean("sixMonthSubscribed", false)
                || sharedPreferences.getBoolean("ConsumablePremiumFullApp", false)
            ) {
                openSplashScreen()
                return
            }

            // The purchase starts only through this callback, i.e. when no pro entitlement is
            // active or the user pressed Continue in the dialog.
            checkExistingSubscription {
                RevenueCatManager.purchase(
                    this,
                    productId
                ) { result ->
                    result.getOrNull()?.let { details ->
                        handleCustomerInfo(id, details.second)
                    }

                    // A failure leaves the user on the paywall with a toast showing the error
                    // message, or a fixed text when the message is null.
                    result.exceptionOrNull()?.let { e ->
                        Log.e("PaywallIntro", "Purchase failed: ${e.message}")
                        runOnUiThread {
                            Toast.makeText(
                                this,
                                e.message ?: "Purchase failed",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A purchase counts as successful if the "pro" entitlement is active or any subscription is
     * active; either case records sixMonthSubscribed, whichever product was bought. Otherwise it
     * returns quietly and the paywall stays open.
     */
    private fun handleCustomerInfo(productName: String, info: CustomerInfo) {
        val hasPro = info.entitlements.active.containsKey("pro")
        val hasSub = info.activeSubscriptions.isNotEmpty()

        if (!hasPro && !hasSub) return

        sharedPreferences.edit {
            putBoolean("sixMonthSubscribed", true)
        }

        // The purchase callback can run off the main thread, so the activity switch is posted to
        // the UI thread.
        runOnUiThread {
            openSplashScreen()
        }
    }

    /**
     * Finding neither a "pro" entitlement nor an active subscription shows a toast and keeps the
     * paywall open; otherwise it records local flags and opens the splash screen.
     */
    private fun restorePurchases() {
        RevenueCatManager.restorePurchases { result ->

            result.getOrNull()?.let { customerInfo ->

                val hasPro =
                    customerInfo.entitlements.active.containsKey("pro")
                val hasSubs =
                    customerInfo.activeSubscriptions.isNotEmpty()
                if (!hasPro && !hasSubs) {
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "You don't have any purchases to restore.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@restorePurchases
                }
                // Only the first active subscription is classified, by substring in the order
                // below, so the first matching branch wins; a name that matches none sets no flag
                // but still reaches the splash screen.
                val activeSub =
                    customerInfo.activeSubscriptions.firstOrNull()
                activeSub?.let { productName ->
                    sharedPreferences.edit {
                        when {
                            productName.contains("rstream_premium__iap") ->
                                putBoolean("purchased", true)
                            productName.contains("monthly_premium") ->
                                putBoolean("monthlySubscribed", true)
                            productName.contains("6month_premium") ->
                                putBoolean("sixMonthSubscribed", true)
                        }
                    }
                }

                // A remove-ads entitlement counts only when its product id contains the given
                // text; it then also turns ads off.
                val removeAdsEntitlement =
                    customerInfo.entitlements.active["remove_ads"]

                if (removeAdsEntitlement != null &&
                    removeAdsEntitlement.productIdentifier
                        .contains("new_adsremove_iap")
                ) {
                    sharedPreferences.edit {
                        putBoolean("removeAdsPurchased", true)
                        putBoolean("showAds", false)
                    }
                }

                // Reached only when a pro entitlement or an active subscription exists, so the
                // splash screen opens even if no flag above was set.
                runOnUiThread {
                    openSplashScreen()
                }
            }

            // A failed restore leaves the paywall open and shows a fixed retry message.
            result.exceptionOrNull()?.let { e ->
                Log.e("PaywallIntro", "Restore failed: ${e.message}")

                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Restore failed. Please try again.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Sends both prices and the period to the given view at once, then sends them again to the
     * activity's webView one second later; each step has its own try block so one failure does not
     * stop the others.
     */
    private fun loadPrices(view: WebView?) {
        // A var because the delayed block below reads the preference again and assigns it.
        var sixIntroPrice = ""
        try {
            val six = sharedPreferences.getString("6monthprice", "") ?: ""
            Log.d("appopenedCheck", "sixmonth $six")
            if (six.isNotEmpty()) sendPrice(view, "6month", six)
        } catch (e: Exception) { e.printStackTrace() }
        try {
            sixIntroPrice = sharedPreferences.getString("6monthIntroprice", "") ?: ""
            Log.d("appopenedCheck", "sixMonthIntro $sixIntroPrice")
            if (sixIntroPrice.isNotEmpty()) sendPrice(view, "6month_intro", sixIntroPrice)
        } catch (e: Exception) { e.printStackTrace() }
        try {
            val period = sharedPreferences.getString("sixmonth_period", "") ?: ""
            Log.d("appopenedCheck", "period $period")
            // The period is sent even when empty, with an empty third argument, unlike the prices,
            // which are skipped when empty.
            view?.evaluateJavascript("setIAPValues('6month_intro_period','$period',\"\")", null)
        } catch (e: Exception) { e.printStackTrace() }
        // Send the prices once more after a delay in case the page was not ready yet
        handler.postDelayed({
            try {
                val six = sharedPreferences.getString("6monthprice", "") ?: ""
                if (six.isNotEmpty()) sendPrice(webView, "6month", six)
                sixIntroPrice = sharedPreferences.getString("6monthIntroprice", "") ?: ""
                if (sixIntroPrice.isNotEmpty()) sendPrice(webView, "6month_intro", sixIntroPrice)
                val period = sharedPreferences.getString("sixmonth_period", "") ?: ""
                webView.evaluateJavascript("setIAPValues('6month_intro_period','$period',\"\")", null)
            } catch (e: Exception) { e.printStackTrace() }
        }, 1000)
    }

    /**
     * A stored price of the form "a:b" is sent as two arguments, e.g. "9.99:USD" becomes
     * setIAPValues('6month','9.99','USD'); text without a colon is sent whole as a single value,
     * and any parts after the second are dropped.
     */
    private fun sendPrice(view: WebView?, key: String, priceCombined: String) {
        try {
            val parts = priceCombined.split(":")
            if (parts.size > 1) view?.evaluateJavascript("setIAPValues('$key','${parts[0]}','${parts[1]}')", null)
            else view?.evaluateJavascript("setIAPValues('$key','$priceCombined')", null)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * From API 29 it checks that the active network reports the INTERNET capability, and on older
     * versions it uses NetworkInfo; any exception counts as online, so the page still tries to
     * load.
     */
    private fun isOnline(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            } else {
                @Suppress("DEPRECATION") cm.activeNetworkInfo?.isConnectedOrConnecting == true
            }
        } catch (e: Exception) { true }
    }

    /**
     * The dialog cannot be dismissed, so the user must choose: Try again checks once more and
     * either loads the URL or builds a fresh dialog, while Continue closes the activity. A null
     * return, when building fails, is skipped by the callers' ?.show().
     */
    private fun createNoInternetDialog(context: Context, url: String, view: WebView): AlertDialog? {
        return try {
            AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.no_internet))
                .setMessage(context.getString(R.string.not_connected))
                .setPositiveButton(context.getString(R.string.try_again)) { _, _ ->
                    try {
                        if (isOnline(context)) view.loadUrl(url)
                        else createNoInternetDialog(context, url, view)?.show()
                    } catch (e: Exception) { e.printStackTrace() }
                }
                .setNegativeButton(context.getString(R.string._continue)) { _, _ ->
                    try { finish() } catch (e: Exception) { e.printStackTrace() }
                }
                .create()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Cancels the reminder and sets appOpened before leaving; finish removes the paywall so back
     * does not return to it.
     */
    private fun openSplashScreen() {
        cancelAlarm()
        sharedPreferences.edit().putBoolean("appOpened", true).apply()
        startActivity(Intent(this, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /**
     * Rebuilds a PendingIntent with the same request code 106 and receiver class as the one
     * scheduled, so AlarmManager matches and cancels it; intent flags are not part of that match.
     */
    private fun cancelAlarm() {
        try {
            val pending = PendingIntent.getBroadcast(this, 106, Intent(this, sendNotification::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pending)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * The extra's key tells PrivacyAndTerms which page to show; openTermsPage below uses a
     * different key.
     */
    private fun openPrivacyPage() { startActivity(Intent(this, PrivacyAndTerms::class.java).putExtra("privacy", "privacy")) }
    private fun openTermsPage() { startActivity(Intent(this, PrivacyAndTerms::class.java).putExtra("termsofuse", "termsofuse")) }
    /**
     * Failures such as no app able to open the URL are printed and ignored.
     */
    private fun openUrl(url: String) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) { e.printStackTrace() } }
    /**
     * The review flow is launched only if the request task succeeds, and its result is not used.
     */
    private fun requestInAppReview() { try { val manager = ReviewManagerFactory.create(this); manager.requestReviewFlow().addOnCompleteListener { task -> if (task.isSuccessful) manager.launchReviewFlow(this, task.result) } } catch (e: Exception) { e.printStackTrace() } }

    /**
     * Returns without scheduling when notifications are not permitted. Otherwise the first alarm
     * fires at the current time and then repeats about every day; setRepeating is inexact on
     * current Android, so exact times can drift.
     */
    private fun scheduleNotificationAlarm() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            val calendar = Calendar.getInstance()
            val intent = Intent(this, sendNotification::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pending = PendingIntent.getBroadcast(this, 106, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pending)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * JavaScript must be on for the page's script, evaluateJavascript and the bridge; the bridge
     * is exposed to the page under the name "appInterface".
     */
    private fun setupWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.allowFileAccess = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.addJavascriptInterface(JavascriptBridge(), "appInterface")
        webView.webViewClient = PaywallWebViewClient()
    }

    /**
     * Passing a null listener and then replacing the button's click handler in onShowListener lets
     * the handler dismiss first and then either reload currentUrl or open a new error dialog; this
     * dialog can still be cancelled with back, which skips the retry.
     */
    private fun showNetworkErrorDialog() {
        try {
            val dialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.failed_to_load_try_again))
                .setMessage(getString(R.string.error))
                .setPositiveButton(getString(R.string.try_again), null)
                .create()
            dialog.setOnShowListener {
                val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                okButton.setOnClickListener {
                    dialog.dismiss()
                    if (isOnline(this)) webView.loadUrl(currentUrl) else showNetworkErrorDialog()
                }
            }
            dialog.show()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun vibrateDevice(duration: Long) {
        try {
            // The safe cast gives null when no vibrator service is found, and then nothing
            // happens.
            val v = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (v != null) {
                // From API 26 a one-shot effect at default amplitude is used; older versions use
                // the duration-only call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                else @Suppress("DEPRECATION") v.vibrate(duration)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * With an active pro entitlement a dialog asks the user to restore or continue: Restore runs
     * restorePurchases and never calls callback, so no purchase starts, while Continue calls
     * callback. The check result is handled on the UI thread.
     */
    private fun checkExistingSubscription(
        callback: () -> Unit
    ) {
        RevenueCatManager.checkProEntitlement { isProActive ->

            runOnUiThread {
                if (isProActive) {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.hello))
                        .setMessage(getString(R.string.realtime_purchase_robot_setup_update))
                        .setPositiveButton(getString(R.string.restore_subscription)) { dialog, _ ->
                            restorePurchases()
                        }
                        .setNegativeButton(getString(R.string._continue)) { dialog, _ ->
                            dialog.dismiss()
                            callback()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    callback()
                }
            }
        }
    }

    private inner class PaywallWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Prices are sent once the intro page finishes loading, matched by either substring of
            // its URL.
            if (url?.contains("newPremium.html") == true || url?.contains("introductory") == true) {
                loadPrices(view)
                pageLoaded = true
            }
        }
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            when (error?.errorCode) {
                // Only these four network error codes show the dialog; all other load errors are
                // ignored.
                WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_IO, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP -> showNetworkErrorDialog()
            }
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Only HTTP 502 shows the dialog; other HTTP error codes leave the page as it is.
            if (errorResponse != null && errorResponse.statusCode == 502) {
                showNetworkErrorDialog()
            }
        }

        // Routes navigation requests from the paywall page to native actions
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request gives the text "null", which matches no branch; if decoding fails the
            // raw URL is kept.
            var url = request?.url.toString()
            try { url = URLDecoder.decode(url, StandardCharsets.UTF_8.name()) } catch (e: Exception) { }
            Log.d("PaywallIntro", "url: $url")
            // The first matching branch wins, so order matters; any other URL on the command host
            // returns true and is not loaded, while all remaining URLs return false and load in
            // the WebView.
            return when {
                url.contains("http://riafy.me/refresh") -> { loadPrices(view); true }
                url.contains("http://riafy.me/vibrate") -> { vibrateDevice(100); true }
                url.contains("http://riafy.me/premiumclose") || url.contains("http://riafy.me/frompremiumBack") || url.contains("http://riafy.me/premiumpop") -> {
                    sharedPreferences.edit().putBoolean("cancelPressedPremium", true).apply()
                    // Runs the back callback registered in onCreate, which goes back in WebView
                    // history or finishes the activity.
                    onBackPressedDispatcher.onBackPressed()
                    true
                }
                url.contains("http://riafy.me/introductory") -> { startIntroPurchase(url); true }
                // Any URL containing "/skip" also matches, not only the command-host form.
                url.contains("http://riafy.me/skip") || url.contains("/skip") -> { openSplashScreen(); true }
                url.contains("http://riafy.me/privacy") || url.contains("/privacy") -> { openPrivacyPage(); true }
                url.contains("http://riafy.me/terms") || url.contains("/terms") -> { openTermsPage(); true }
                url.contains("/restore") -> { restorePurchases(); true }
                url.contains("request-notification-permission") -> { requestNotificationPermission(); true }
                url.contains("request-rating-permission") -> { requestInAppReview(); true }
                url.contains("http://riafy.me/assesmentCompleted") -> { sharedPreferences.edit().putBoolean("assistantOpened", true).apply(); true }
                // Subscription terms open outside the app through ACTION_VIEW.
                url.contains("subscription-terms") -> { openUrl(url); true }
                url.contains("riafy.me") -> true
                else -> false
            }
        }
    }

    inner class JavascriptBridge {
        @JavascriptInterface
        fun onPageReady() {
            handler.post { loadPrices(webView) }
        }
    }
}
