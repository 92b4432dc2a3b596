/*
 * Drives an in-app HTML onboarding and paywall page from the native side. When a premium page
 * finishes loading, it pushes cached or freshly fetched store prices into the page through the
 * page's setIAPValues JavaScript function. It also intercepts every navigation the page attempts:
 * the page asks for native actions by navigating to sentinel URLs, which shouldOverrideUrlLoading
 * matches in a fixed order and turns into intents, dialogs, purchases, vibration, preference
 * writes or hand-offs to PremiumPurchaseHandler. Nearly all state lives in the injected
 * SharedPreferences, which caches prices, records where a purchase started and holds the purchase
 * flags that updatePremiumFlag folds into one premium value. Leaving onboarding always goes
 * through the splash screen and finishes the host activity.
 */
package app.webview

import app.dialogs.WidthDialog
import app.analytics.AnalyticsTracker
import app.billing.RevenueCatManager
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixnonor.crafts.activity.SecondMainActivity
import com.ixnonor.crafts.activity.SplashScreen
import com.ixnonor.crafts.camera.GeminiWebActivity
import com.ixnonor.crafts.fragment.settings.SettingsActivity
import com.ixnonor.crafts.onboarding_activity.PrivacyAndTerms
import com.ixnonor.crafts.others.VideoEntry
import com.ixnonor.crafts.rc_old_oboarding.RCOldOnboardingActivity
import app.paywall.PaywallLauncher
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Attached to a single WebView owned by activity; link is the value forwarded to the splash screen
 * when onboarding ends, and an empty link is simply not forwarded.
 */
class PremiumWebClient(
    private val mContext: Context,
    private val activity: Activity,
    private val sharedPreferences: SharedPreferences,
    private val link: String
) : WebViewClient() {

    /**
     * Set once a premium page has loaded and prices were scheduled, and cleared when the user
     * skips or closes the page; while true, opening privacy or terms also turns off
     * showDismissNotify.
     */
    private var premiumPageLoaded = false

    /**
     * Receives the decoded target URL for the changePref, introductory, premium-prefixed, skip and
     * unmatched sentinel routes, so one instance serves every route.
     */
    private val purchaseHandler = PremiumPurchaseHandler(mContext, activity)

    /**
     * Rebuilt from scratch each time the page sends a learnVideos sentinel with a non-blank
     * payload; otherwise it keeps the last parsed list or stays null.
     */
    private var videoList: ArrayList<VideoEntry>? = null

    /**
     * Lets the host activity ask whether the premium page is currently showing, for example to
     * decide how back navigation should behave.
     */
    fun getPremiumPageLoaded() = premiumPageLoaded

    // Falls back to "connected" when the connectivity state cannot be read.
    private fun isNetworkConnected(): Boolean = try {
        (mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo
            ?.isConnected == true
    } catch (_: Exception) { true }

    /**
     * contains is case-sensitive, so a page named newPremium.html matches here only through a
     * #slide6 fragment. The analytics event is logged before prices are pushed, and the loaded
     * flag is set only after loadPremiumPrices has scheduled its work without throwing.
     */
    override fun onPageFinished(webView: WebView, url: String) {
        super.onPageFinished(webView, url)
        try {
            if (url.contains("#slide6") || url.contains("premium.html")) {
                try { AnalyticsTracker.forActivity(activity).logEvent("notEnterLastPage") } catch (e: Exception) { e.printStackTrace() }
                loadPremiumPrices(webView, url)
                premiumPageLoaded = true
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Returns whole days elapsed since the stored full-app purchase timestamp, rounded down by
     * integer division. For a timestamp 3.5 days old, 302400000 ms / 86400000 gives 3. A missing,
     * empty or unparsable timestamp yields 100, which always fails the under-7-days test in
     * shouldOverrideUrlLoading, so no congratulation dialog appears without a recent purchase.
     */
    private fun daysSinceFullAppPurchase(): Long {
        return try {
            val ts = mContext
                .getSharedPreferences(mContext.packageName, Context.MODE_PRIVATE)
                .getString("fullAppConsumablePurchaseDate", "") ?: ""
            if (ts.isEmpty()) return 100L
            // The stored value must match this exact pattern; a date written in any other layout
            // makes parse throw and falls through to 100.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val d = fmt.parse(ts) ?: return 100L
            (System.currentTimeMillis() - d.time) / (1000L * 60 * 60 * 24)
        } catch (e: Exception) { 100L }
    }

    /**
     * Gives a 40 ms tap of haptic feedback for the vibrate sentinel. The safe cast turns a missing
     * vibrator service into null, so the call becomes a no-op instead of throwing.
     */
    private fun vibrateDevice() {
        try {
            val v = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // VibrationEffect exists only from API 26, so older devices use the deprecated
            // duration-only overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                v?.vibrate(40)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Records in PremiumBuyFrom which screen the purchase began on, judged from the page URL. The
     * first matching rule wins, so a URL containing both premiumribson and recipeDetail is stored
     * as the ribbon source. Returns true only for the assistant source, which callers use to start
     * the direct assistant purchase instead of the paywall. When nothing matches, the previously
     * stored source is left untouched.
     */
    private fun recordPurchaseSource(url: String): Boolean {
        return try {
            val source = when {
                url.contains("premiumribson")         -> "PremiumBuyFromRibson"
                url.contains("premium_notification")  -> "PremiumBuyFromPremium_notificaiton"
                url.contains("recipeDetail")          -> "PremiumBuyFromRecipeDetail"
                else -> {
                    // The assistant page URL comes from preferences, with a built-in default when
                    // none has been stored.
                    val assistantUrl = sharedPreferences.getString("assistantUrl", "https://assistant.example/today/bots/ketoOrNot/genesisAI.php") ?: ""
                    if (url.contains(assistantUrl)) "PremiumBuyFromAssistant" else null
                }
            }
            if (source != null) sharedPreferences.edit().putString("PremiumBuyFrom", source).apply()
            source == "PremiumBuyFromAssistant"
        } catch (e: Exception) { e.printStackTrace(); false }
    }

    /**
     * Repeats the assistant-source write independently of recordPurchaseSource and adds an
     * analytics event, but reads assistantUrl with a different fallback, so the two can disagree
     * when the key is absent.
     */
    private fun trackAssistantPurchaseSource(url: String) {
        try {
            val assistantUrl = sharedPreferences.getString("assistantUrl", "abc") ?: "abc"
            if (url.contains(assistantUrl)) {
                sharedPreferences.edit().putString("PremiumBuyFrom", "PremiumBuyFromAssistant").apply()
                logAnalyticsEvent("fromAssistantPremiumPopup")
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Every event carries the current UI language as a parameter. The language is read from the
     * package-named preferences file rather than the injected sharedPreferences, defaulting to en.
     */
    private fun logAnalyticsEvent(event: String) {
        try {
            FirebaseAnalytics.getInstance(mContext).logEvent(event, Bundle().also {
                it.putString("language", mContext.getSharedPreferences(mContext.packageName, Context.MODE_PRIVATE).getString("languageset", "en"))
            })
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Ends onboarding through the skip sentinel. A one-time migration runs first, then the deep
     * link is handed off, the combined premium flag is recomputed, and the splash screen replaces
     * this activity.
     */
    private fun finishOnboarding(url: String, view: WebView) {
        try {
            // The guard defaults to true and is flipped to false before anything else, so the
            // migration runs at most once per install, even if a later step throws.
            if (sharedPreferences.getBoolean("makeOldUserPurchaseCheck", true)) {
                sharedPreferences.edit().putBoolean("makeOldUserPurchaseCheck", false).apply()
                val anyPurchased = sharedPreferences.getBoolean("purchased", false) ||
                        sharedPreferences.getBoolean("monthlySubscribed", false) ||
                        sharedPreferences.getBoolean("sixMonthSubscribed", false) ||
                        sharedPreferences.getBoolean("ConsumablePremiumFullApp", false)
                // Users who already own any purchase get assistantNewPremium; everyone else gets
                // newAssistantParameter.
                sharedPreferences.edit().putBoolean(if (anyPurchased) "assistantNewPremium" else "newAssistantParameter", true).apply()
            }
        } catch (e: Exception) { e.printStackTrace() }

        try {
            premiumPageLoaded = false
            purchaseHandler.handleDeepLink(url)
        } catch (e: Exception) { e.printStackTrace() }

        // Runs after the deep link is handed off, so premiumapp reflects the purchase flags as
        // they are stored at that moment.
        updatePremiumFlag()
        openSplashScreen()
        logAnalyticsEvent("onboardingSkipClicked")
    }

    /**
     * Recomputes premiumapp as the OR of the four purchase flags and overwrites it. If every flag
     * is false, premiumapp is written back to false even when it was true before.
     */
    private fun updatePremiumFlag() {
        try {
            val isPremium = sharedPreferences.getBoolean("purchased", false) ||
                    sharedPreferences.getBoolean("monthlySubscribed", false) ||
                    sharedPreferences.getBoolean("sixMonthSubscribed", false) ||
                    sharedPreferences.getBoolean("ConsumablePremiumFullApp", false)
            sharedPreferences.edit().putBoolean("premiumapp", isPremium).apply()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * appOpened is written before launching, so the slide-3 congratulation check will not fire
     * again.
     */
    private fun openSplashScreen() {
        try {
            sharedPreferences.edit().putBoolean("appOpened", true).apply()
            val intent = Intent(mContext, SplashScreen::class.java).apply {
                // CLEAR_TOP with NEW_TASK lets the splash screen start from a non-activity context
                // and drop activities above it. The host activity is then finished explicitly.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_NEW_TASK))
                if (link.isNotEmpty()) putExtra("link", link)
            }
            mContext.startActivity(intent)
            activity.finish()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun openExternalUrl(url: String) {
        try {
            val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            mContext.startActivity(intent)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Buys the assistant product directly, skipping the paywall. The product id comes from
     * preferences, with a built-in default.
     */
    private fun startAssistantPurchase() {
        try {
            val premiumId = sharedPreferences.getString("assistant_premiumId", "assistant_premium_iap_ios4") ?: ""
            RevenueCatManager.purchase(
                activity,
                premiumId,
                onResult = { result ->
                    result.onSuccess {
                        // On success, both purchased and premiumapp are set together, so the
                        // combined flag is correct without waiting for updatePremiumFlag.
                        sharedPreferences.edit().putBoolean("purchased", true).putBoolean("premiumapp", true).apply()
                        // The purchase callback is not assumed to run on the main thread, so
                        // navigation is posted to the UI thread.
                        activity.runOnUiThread { openSplashAfterPurchase() }
                    }
                    result.exceptionOrNull()?.let {
                        // A failure or cancellation is only logged, and the user stays on the
                        // page.
                        Log.d("RCBrowserData", "Assistant purchase failed: ${it.message}")
                    }
                }
            )
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Fills the page's price fields. newPremium.html pages get only six-month values, after a
     * one-second delay, and return early. Every other page gets lifetime and monthly prices, each
     * taken from cache or fetched once from the store and then cached. A final delayed pass
     * re-pushes everything stored, so values fetched within that second are shown again from
     * preferences.
     */
    fun loadPremiumPrices(webView: WebView, url: String) {
        if (url.contains("newPremium.html")) {
            Handler(Looper.getMainLooper()).postDelayed({ pushSixMonthPrices(webView) }, 1000)
            return
        }
        try {
            val cachedLifetime = sharedPreferences.getString("lifetime", "") ?: ""
            // A cached value of 0 counts as missing and forces a fresh fetch.
            if (cachedLifetime.isNotEmpty() && cachedLifetime != "0") {
                webView.evaluateJavascript("setIAPValues('lifetime','$cachedLifetime')", null)
            } else {
                RevenueCatManager.fetchOfferings(onResult = { result ->
                    if (result.isSuccess) {
                        val offerings = result.getOrNull()
                        val pkg = offerings?.current?.lifetime
                        if (pkg != null) {
                            // Lifetime is cached as formatted price, two pipes, then the amount in
                            // micros, a layout the monthly splitter does not use.
                            val timeCost = "${pkg.product.price.formatted}||${pkg.product.price.amountMicros}"
                            sharedPreferences.edit().putString("lifetime", timeCost).apply()
                            // The offerings callback may arrive off the main thread, and
                            // evaluateJavascript must run on the WebView's thread, hence the post.
                            webView.post { pushLifetimePrice(webView, timeCost) }
                        }
                    }
                })
            }
        } catch (e: Exception) { e.printStackTrace() }

        try {
            val cachedMonthly = sharedPreferences.getString("monthly", "") ?: ""
            if (cachedMonthly.isNotEmpty()) {
                pushMonthlyPrice(webView, cachedMonthly)
            } else {
                RevenueCatManager.fetchOfferings(onResult = { result ->
                    if (result.isSuccess) {
                        val offerings = result.getOrNull()
                        val pkg = offerings?.current?.monthly
                        if (pkg != null) {
                            // Cached with the b;b separator that pushMonthlyPrice splits on later.
                            val timeCost = "${pkg.product.price.formatted} b;b ${pkg.product.price.amountMicros}"
                            sharedPreferences.edit().putString("monthly", timeCost).apply()
                            // monthly_period is read from the cache when the fetch completes and
                            // is pushed only if something is already stored.
                            val period = sharedPreferences.getString("monthly_period", "") ?: ""
                            webView.post {
                                pushMonthlyPrice(webView, timeCost)
                                if (period.isNotEmpty()) webView.evaluateJavascript("setIAPValues('monthly_period','$period')", null)
                            }
                        }
                    }
                })
            }
        } catch (e: Exception) { e.printStackTrace() }

        // Runs whether or not the fetches above have finished; any that complete later push their
        // own values through the posted callbacks.
        Handler(Looper.getMainLooper()).postDelayed({ pushStoredPrices(webView) }, 1000)
    }

    /**
     * Pushes every cached price field from preferences. Each key sits in its own try, so one
     * failing push does not stop the rest. lifetime and 6month_trial are sent even when empty,
     * while the other keys are skipped when empty.
     */
    private fun pushStoredPrices(view: WebView) {
        try {
            val price = sharedPreferences.getString("lifetime", "") ?: ""
            Log.d("RCBrowserData", "setIAPValues lifetime='$price'")
            view.evaluateJavascript("setIAPValues('lifetime','$price')", null)
        } catch (e: Exception) { e.printStackTrace() }

        try {
            val price = sharedPreferences.getString("monthly", "") ?: ""
            Log.d("RCBrowserData", "setIAPValues monthly='$price'")
            if (price.isNotEmpty()) pushMonthlyPrice(view, price)
        } catch (e: Exception) { e.printStackTrace() }

        try {
            val price = sharedPreferences.getString("6month", "") ?: ""
            Log.d("RCBrowserData", "setIAPValues 6month='$price'")
            if (price.isNotEmpty()) pushSixMonthPrice(view, price)
        } catch (e: Exception) { e.printStackTrace() }

        try {
            val period = sharedPreferences.getString("monthly_period", "") ?: ""
            Log.d("RCBrowserData", "setIAPValues monthly_period='$period'")
            if (period.isNotEmpty()) view.evaluateJavascript("setIAPValues('monthly_period','$period')", null)
        } catch (e: Exception) { e.printStackTrace() }

        try {
            val period = sharedPreferences.getString("6month_period", "") ?: ""
            Log.d("RCBrowserData", "setIAPValues 6month_period='$period'")
            if (period.isNotEmpty()) view.evaluateJavascript("setIAPValues('6month_period','$period')", null)
        } catch (e: Exception) { e.printStackTrace() }

        try {
            val trial = sharedPreferences.getString("6month_trial", "") ?: ""
            Log.d("RCBrowserData", "setIAPValues 6month_trial='$trial'")
            view.evaluateJavascript("setIAPValues('6month_trial','$trial')", null)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Sends the cached lifetime string unchanged as one quoted argument.
     */
    private fun pushLifetimePrice(view: WebView, timeCost: String) {
        view.evaluateJavascript("setIAPValues('lifetime','$timeCost')", null)
    }

    // Stored prices have the form "<formatted price> b;b <amount in micros>".
    private fun pushMonthlyPrice(view: WebView, timeCost: String) {
        // For a stored value of 4.99 USD b;b 4990000, parts[0] is the formatted text with its
        // trailing space, and parts[1] is spliced in unquoted, so the page receives the micros as
        // a JavaScript number. A value without the separator is sent whole, with an empty third
        // argument.
        val parts = timeCost.split("b;b")
        if (parts.size > 1) view.evaluateJavascript("setIAPValues('monthly','${parts[0]}',${parts[1]})", null)
        else view.evaluateJavascript("setIAPValues('monthly','$timeCost',\"\")", null)
    }

    /**
     * Same splitting as the monthly price, applied to the 6month key under the 6month field name.
     */
    private fun pushSixMonthPrice(view: WebView, timeCost: String) {
        val parts = timeCost.split("b;b")
        if (parts.size > 1) view.evaluateJavascript("setIAPValues('6month','${parts[0]}',${parts[1]})", null)
        else view.evaluateJavascript("setIAPValues('6month','$timeCost',\"\")", null)
    }

    /**
     * Serves the newPremium.html layout from different keys that use a colon separator. A value of
     * a:b becomes two quoted string arguments, and a value without a colon goes as one argument.
     */
    private fun pushSixMonthPrices(view: WebView) {
        try {
            val cached = sharedPreferences.getString("6monthprice", "") ?: ""
            val parts = cached.split(":")
            if (parts.size > 1) view.evaluateJavascript("setIAPValues('6month','${parts[0]}','${parts[1]}')", null)
            else view.evaluateJavascript("setIAPValues('6month','$cached')", null)
        } catch (e: Exception) { e.printStackTrace() }
        try {
            val cached = sharedPreferences.getString("6monthIntroprice", "") ?: ""
            val parts = cached.split(":")
            if (parts.size > 1) view.evaluateJavascript("setIAPValues('6month_intro','${parts[0]}','${parts[1]}')", null)
            else view.evaluateJavascript("setIAPValues('6month_intro','$cached')", null)
        } catch (e: Exception) { e.printStackTrace() }
        try {
            val period = sharedPreferences.getString("sixmonth_period", "") ?: ""
            // The intro period is always pushed, even when empty, so the page field is cleared
            // rather than left stale.
            view.evaluateJavascript("setIAPValues('6month_intro_period','$period',\"\")", null)
        } catch (e: Exception) { e.printStackTrace() }
    }

    // The page signals actions by navigating to sentinel URLs, which are handled here.
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Both the page URL and the target are URL-decoded, falling back to the raw string when
        // decoding throws, for example on a malformed percent escape. Route matching mostly uses
        // the raw url, while payloads are split from the decoded targetUrl. Every path returns
        // true, so the WebView never navigates on its own; even the plain-page branch reloads
        // through loadUrl.
        return try {
            val daysSinceFull = daysSinceFullAppPurchase()
            val currentUrl = runCatching {
                URLDecoder.decode(view.url ?: "", StandardCharsets.UTF_8.name())
            }.getOrElse { view.url ?: "" }
            val targetUrl = runCatching {
                URLDecoder.decode(url, StandardCharsets.UTF_8.name())
            }.getOrElse { url }

            Log.d("RCBrowserData", "url: $targetUrl")

            // Offline, only sentinel and bundled-asset URLs pass; anything else shows a snackbar
            // and is swallowed, so no sentinel action or page load happens.
            if (!url.contains("http://linkhub.example/") && !url.contains("file:///android_asset/") && !isNetworkConnected()) {
                try {
                    Snackbar.make(view, "Please check your internet connection!", Snackbar.LENGTH_LONG).show()
                } catch (e: Exception) { e.printStackTrace() }
                return true
            }

            // Runs before any routing, so every navigation from onboarding slide 3 is intercepted
            // once when a full-app purchase is under 7 days old and the app was never marked
            // opened. Setting appOpened first ensures the dialog appears only once.
            if (currentUrl.contains("onboarding#slide3")) {
                if (!mContext.getSharedPreferences(mContext.packageName, Context.MODE_PRIVATE).getBoolean("appOpened", false)
                    && daysSinceFull < 7L
                ) {
                    mContext.getSharedPreferences(mContext.packageName, Context.MODE_PRIVATE).edit().putBoolean("appOpened", true).apply()
                    activity.runOnUiThread { showPremiumDialog() }
                    return true
                }
            }

            when {
                url.contains("http://linkhub.example/sharetheapp") -> {
                    return try {
                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Enjoy this awesome app")
                            putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=${activity.packageName}")
                        }
                        mContext.startActivity(Intent.createChooser(share, "Enjoy this awesome app"))
                        true
                    } catch (e: Exception) { e.printStackTrace(); true }
                }

                url.contains("http://linkhub.example/frompremiumBack") || url.contains("http://linkhub.example/premiumclose") -> {
                    return try { activity.onBackPressed(); true } catch (e: Exception) { e.printStackTrace(); true }
                }

                url.contains("http://kitchenapp.example/openurl2") -> {
                    return try {
                        // The tail after openurl2/ is split from the raw, undecoded url and
                        // forwarded as the article address.
                        val parts = url.split("openurl2/")
                        if (parts.size > 1) {
                            val i = Intent(activity, SecondMainActivity::class.java).apply {
                                putExtra("botArticles", true)
                                putExtra("botArticleUrl", parts[1])
                            }
                            activity.startActivity(i)
                        }
                        true
                    } catch (e: Exception) { e.printStackTrace(); true }
                }

                url.contains("http://linkhub.example/learnVideos") -> {
                    return try {
                        // The decoded tail must be a JSON array of objects. Missing keys become
                        // empty strings through optString, tags is optional, and a malformed array
                        // throws and is only logged.
                        val parts = targetUrl.split("linkhub.example/learnVideos/")
                        if (parts.size > 1 && parts[1].isNotBlank()) {
                            videoList = ArrayList()
                            val arr = JSONArray(parts[1])
                            for (i in 0 until arr.length()) {
                                val obj = arr.getJSONObject(i)
                                videoList!!.add(VideoEntry().apply {
                                    setId(obj.optString("id"))
                                    setTitle(obj.optString("title"))
                                    setHighThumbnail(obj.optString("high thumbnail"))
                                    setLowThumbnail(obj.optString("low thumbnail"))
                                    if (obj.has("tags")) setTags(obj.getJSONArray("tags"))
                                })
                            }
                        }
                        true
                    } catch (e: Exception) { e.printStackTrace(); true }
                }

                url.contains("http://linkhub.example/changePref") -> {
                    return try { purchaseHandler.handleDeepLink(targetUrl); true } catch (e: Exception) { e.printStackTrace(); true }
                }

                url.contains("http://linkhub.example/vibrate") -> {
                    vibrateDevice()
                    return true
                }

                // Marks the premium prompt as dismissed and appOpened, then shows a dialog sized
                // to the current screen width in pixels.
                url == "http://linkhub.example/premiumpop" -> {
                    try { sharedPreferences.edit().putBoolean("cancelPressedPremium", true).putBoolean("appOpened", true).apply() } catch (e: Exception) { e.printStackTrace() }
                    try {
                        val metrics = DisplayMetrics()
                        activity.windowManager.defaultDisplay.getMetrics(metrics)
                        val dialog: Dialog = WidthDialog(mContext, activity, metrics.widthPixels)
                        dialog.create()
                        dialog.show()
                    } catch (e: Exception) { e.printStackTrace() }
                    return true
                }

                // Like premiumpop, but it leaves the page by going back, and it clears the loaded
                // flag so privacy and terms stop touching showDismissNotify.
                url == "http://linkhub.example/premiumpopsettings" -> {
                    try { sharedPreferences.edit().putBoolean("cancelPressedPremium", true).putBoolean("appOpened", true).apply() } catch (e: Exception) { e.printStackTrace() }
                    try { premiumPageLoaded = false; activity.onBackPressed() } catch (e: Exception) { e.printStackTrace() }
                    return true
                }

                url == "http://kitchenapp.example/premium" -> {
                    // The purchase source is taken from the page the user was on, not from the
                    // sentinel itself.
                    recordPurchaseSource(currentUrl)
                    try { PaywallLauncher.launch(mContext) } catch (e: Exception) { e.printStackTrace() }
                    return true
                }

                url == "http://linkhub.example/premium" -> {
                    // Only when the page is the assistant page does this start the direct
                    // purchase; otherwise the regular paywall opens.
                    val isAssistant = recordPurchaseSource(currentUrl)
                    trackAssistantPurchaseSource(currentUrl)
                    if (isAssistant) {
                        startAssistantPurchase()
                    } else {
                        try { PaywallLauncher.launch(mContext) } catch (e: Exception) { e.printStackTrace() }
                    }
                    return true
                }

                // Same handling as the linkhub premium sentinel, for the https apps host.
                url == "https://apps.linkhub.example/premium" -> {
                    val isAssistant = recordPurchaseSource(currentUrl)
                    trackAssistantPurchaseSource(currentUrl)
                    if (isAssistant) {
                        startAssistantPurchase()
                    } else {
                        try { PaywallLauncher.launch(mContext) } catch (e: Exception) { e.printStackTrace() }
                    }
                    return true
                }

                url.contains("https://apps.linkhub.example/open-live-camera") -> {
                    return try {
                        // The tail is parsed as a JSON object and only ImageName is used. A
                        // missing tail or bad JSON still opens the camera, with an empty name.
                        val parts = targetUrl.split("open-live-camera/")
                        val imageName = if (parts.size > 1)
                            runCatching { JSONObject(parts[1]).optString("ImageName", "") }.getOrElse { "" }
                        else ""
                        val i = Intent(activity, GeminiWebActivity::class.java)
                        i.putExtra("userElement", imageName)
                        activity.startActivity(i)
                        true
                    } catch (e: Exception) { e.printStackTrace(); true }
                }

                url.contains("http://linkhub.example/introductory") -> {
                    return try { purchaseHandler.handleDeepLink(targetUrl); true } catch (e: Exception) { e.printStackTrace(); true }
                }

                url.contains("http://linkhub.example/AssistantJson") -> {
                    return try {
                        val parts = targetUrl.split("AssistantJson/")
                        // Stores the decoded JSON text as is; it is sent to the page later, when
                        // the assistant page reports that it has loaded.
                        if (parts.size > 1) sharedPreferences.edit().putString("AssistantJson", parts[1]).apply()
                        true
                    } catch (e: Exception) { e.printStackTrace(); true }
                }

                url.contains("http://linkhub.example/AssistantPageLoaded") -> {
                    return try {
                        // Posted so the push runs after the current navigation callback returns.
                        view.post { pushAssistantJson(view) }
                        true
                    } catch (e: Exception) { e.printStackTrace(); true }
                }

                url == "http://linkhub.example/settingsPage" -> {
                    return try { mContext.startActivity(Intent(mContext, SettingsActivity::class.java)); true } catch (e: Exception) { e.printStackTrace(); true }
                }

                url == "http://linkhub.example/assesmentCompleted" -> {
                    return try { sharedPreferences.edit().putBoolean("assistantOpened", true).apply(); true } catch (e: Exception) { e.printStackTrace(); true }
                }

                url == "http://kitchenapp.example/activateVoiceSearch" -> {
                    return try {
                        // Voice input exists only on that activity type; in any other host the
                        // sentinel is consumed without effect.
                        if (activity is RCOldOnboardingActivity) activity.startVoiceInput("")
                        true
                    } catch (e: Exception) { e.printStackTrace(); true }
                }

                // Opens the decoded target in an external browser, not in this WebView.
                url.contains("subscription-terms") -> {
                    openExternalUrl(targetUrl)
                    return true
                }

                // Catches premium-prefixed URLs that are not exact matches above, for example with
                // extra path or query, and records the source, forwards to the purchase handler
                // and logs a click.
                url.contains("http://linkhub.example/premium") -> {
                    recordPurchaseSource(currentUrl)
                    try { purchaseHandler.handleDeepLink(targetUrl) } catch (e: Exception) { e.printStackTrace() }
                    logAnalyticsEvent("onboardingPremiumClicked")
                    return true
                }

                url.contains("http://linkhub.example/refresh") -> {
                    // Uses the current page URL, so whether only six-month prices are refreshed
                    // depends on the page, not on the sentinel.
                    return try { loadPremiumPrices(view, currentUrl); true } catch (e: Exception) { e.printStackTrace(); true }
                }

                url.contains("http://linkhub.example/privacy") -> {
                    if (premiumPageLoaded) sharedPreferences.edit().putBoolean("showDismissNotify", false).apply()
                    try {
                        mContext.startActivity(Intent(mContext, PrivacyAndTerms::class.java).apply { putExtra("privacy", "privacy") })
                        logAnalyticsEvent("onboardingPrivacyClicked")
                    } catch (e: Exception) { e.printStackTrace() }
                    return true
                }

                url.contains("http://linkhub.example/terms") -> {
                    if (premiumPageLoaded) sharedPreferences.edit().putBoolean("showDismissNotify", false).apply()
                    try {
                        mContext.startActivity(Intent(mContext, PrivacyAndTerms::class.java).apply { putExtra("termsofuse", "termsofuse") })
                        logAnalyticsEvent("onboardingTermsClicked")
                    } catch (e: Exception) { e.printStackTrace() }
                    return true
                }

                url.contains("http://linkhub.example/skip") -> {
                    finishOnboarding(targetUrl, view)
                    return true
                }

                // Any URL outside the sentinel host is either treated as a skip or loaded into
                // this same WebView, which keeps ordinary links inside the app.
                !url.contains("linkhub") -> {
                    if (url.contains("skip")) {
                        updatePremiumFlag()
                        openSplashScreen()
                        premiumPageLoaded = false
                    } else {
                        view.loadUrl(url)
                    }
                    return true
                }

                else -> {
                    // Sentinel URLs with no specific route go to the purchase handler. The premium
                    // flag is then recomputed, and the decoded target is checked for a skip.
                    try { purchaseHandler.handleDeepLink(targetUrl) } catch (e: Exception) { e.printStackTrace() }
                    try {
                        updatePremiumFlag()
                        if (targetUrl.contains("skip")) { openSplashScreen(); premiumPageLoaded = false }
                    } catch (e: Exception) { e.printStackTrace() }
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }
    }

    /**
     * The intent is captured before finishing, so the activity relaunches with the same extras it
     * was started with.
     */
    private fun restartActivity(di: DialogInterface, i: Int) {
        try {
            val intent = activity.intent
            activity.finish()
            activity.startActivity(intent)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Sends an empty string when no assistant JSON has been stored.
     */
    private fun pushAssistantJson(view: WebView) {
        // Quoted as a JS string literal so quotes in the stored JSON cannot break the script.
        view.evaluateJavascript("setAssistantJson(${JSONObject.quote(sharedPreferences.getString("AssistantJson", "") ?: "")})", null)
    }

    /**
     * Like openSplashScreen, but it does not write appOpened and does not forward link.
     */
    private fun openSplashAfterPurchase() {
        try {
            val intent = Intent(mContext, SplashScreen::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            mContext.startActivity(intent)
            activity.finish()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Not cancelable, so RESTART is the only way out, and it relaunches the current activity.
     */
    private fun showPremiumDialog() {
        try {
            AlertDialog.Builder(mContext)
                .setTitle("Premium User")
                .setMessage("Congrats! You're a Premium user.")
                .setCancelable(false)
                .setPositiveButton("RESTART") { di, i -> restartActivity(di, i) }
                .create().show()
        } catch (e: Exception) { e.printStackTrace() }
    }
}
