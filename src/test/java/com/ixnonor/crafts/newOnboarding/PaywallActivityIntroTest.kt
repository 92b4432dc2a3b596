package com.ixnonor.crafts.newOnboarding

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixnonor.crafts.R
import com.ixnonor.crafts.activity.SplashScreen
import com.ixnonor.crafts.onboarding_activity.PrivacyAndTerms
import com.ixnonor.crafts.onboarding_activity.oneTime.sendNotification
import com.revenuecat.purchases.Purchases
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaywallActivityIntroTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val pageUrl = "file:///android_asset/introductory/newPremium.html?installedFrom=com.ixnonor.crafts&language=en&version=1"
    private lateinit var activity: PaywallActivityIntro
    private lateinit var webView: WebView
    private lateinit var client: WebViewClient

    @After
    fun resetBilling() = Purchases.reset()

    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Before
    fun online() {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun launch() {
        prefs.edit().putBoolean("alarmset", true).apply()
        activity = Robolectric.buildActivity(PaywallActivityIntro::class.java).setup().get()
        webView = activity.findViewById(R.id.bannerWebView)
        client = shadowOf(webView).webViewClient
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun click(url: String): Boolean = client.shouldOverrideUrlLoading(webView, request(url))

    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstLaunchSchedulesTheDailyReminderAndCloses() {
        FirebaseAnalytics.loggedEvents.clear()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        Robolectric.buildActivity(PaywallActivityIntro::class.java).setup()
        assertNull(alarms.peekNextScheduledAlarm()) // notifications not allowed
        prefs.edit().putBoolean("alarmset", false).apply()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity = Robolectric.buildActivity(PaywallActivityIntro::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertTrue(prefs.getBoolean("alarmset", false))
        assertEquals("en", FirebaseAnalytics.loggedEvents.first { it.first == "NotBuyLastPageIntro" }.second!!.getString("language"))

        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val broadcast = shadowOf(alarm.operation)
        assertEquals(106, broadcast.requestCode)
        assertEquals(sendNotification::class.java.name, broadcast.savedIntent.component!!.className)

        sendNotification().onReceive(app, broadcast.savedIntent)
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, posted.size)
        val opens = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(PaywallActivityIntro::class.java.name, opens.component!!.className)
    }

    @Test
    fun laterLaunchesLoadTheIntroPageAndPushItsPrices() {
        launch()
        assertEquals("$pageUrl&android", shadowOf(webView).lastLoadedUrl)
        client.onPageFinished(webView, "$pageUrl&android")
        assertEquals("setIAPValues('6month_intro_period','P6M',\"\")", shadowOf(webView).lastEvaluatedJavascript)

        prefs.edit().putString("sixmonth_period", "P1Y").apply()
        (shadowOf(webView).getJavascriptInterface("appInterface") as PaywallActivityIntro.JavascriptBridge).onPageReady()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("setIAPValues('6month_intro_period','P1Y',\"\")", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    @Config(qualifiers = "night")
    fun nightModeAsksForTheDarkPage() {
        launch()
        assertEquals("$pageUrl&android&dark", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun offlineAsksToTryAgainOrContinue() {
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()
        assertNull(shadowOf(webView).lastLoadedUrl)
        val offline = latestDialog()
        press(offline, DialogInterface.BUTTON_POSITIVE)
        assertTrue(latestDialog() !== offline)

        shadowOf(connectivity).setActiveNetworkInfo(online)
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("$pageUrl&android", shadowOf(webView).lastLoadedUrl)

        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch()
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadErrorsAndBadGatewayShowTheErrorDialog() {
        launch()
        val request = request(pageUrl)
        fun error(code: Int) = object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "failed"
        }
        client.onReceivedError(webView, request, error(WebViewClient.ERROR_UNKNOWN))
        assertNull(ShadowDialog.getLatestDialog())
        client.onReceivedError(webView, request, error(WebViewClient.ERROR_TIMEOUT))
        assertTrue(latestDialog().isShowing)
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertFalse(latestDialog().isShowing)

        client.onReceivedHttpError(webView, request, WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertFalse(latestDialog().isShowing)
        client.onReceivedHttpError(webView, request, WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        assertTrue(latestDialog().isShowing)
    }

    @Test
    fun introductoryPurchaseSubscribesOrToastsItsFailure() {
        launch()
        assertTrue(click("http://riafy.me/introductory"))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("6month_premium_introductory:p6m"))
        assertTrue(prefs.getBoolean("onTimeOfferViewed", false))

        Purchases.paidProductIds.add("6month_premium_introductory:p6m")
        click("http://riafy.me/introductory")
        // With the product paid, "pro" is active, so the restore-or-continue dialog comes first.
        val dialog = latestDialog()
        assertEquals(app.getString(R.string.restore_subscription), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        press(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(prefs.getBoolean("sixMonthSubscribed", false))
        assertEquals(SplashScreen::class.java.name, started()!!.component!!.className)
        assertTrue(prefs.getBoolean("appOpened", false))
    }

    @Test
    fun ownersSkipThePurchase() {
        launch()
        prefs.edit().putBoolean("ConsumablePremiumFullApp", true).apply()
        click("http://riafy.me/introductory")
        assertEquals(SplashScreen::class.java.name, started()!!.component!!.className)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun restoreMapsTheSubscriptionAndRemoveAds() {
        launch()
        click("http://riafy.me/restore")
        assertEquals("You don't have any purchases to restore.", ShadowToast.getTextOfLatestToast())

        Purchases.paidProductIds.addAll(listOf("monthly_premium_ios4:p1m", "new_adsremove_iap_ios4"))
        click("http://riafy.me/restore")
        assertTrue(prefs.getBoolean("monthlySubscribed", false))
        assertFalse(prefs.getBoolean("sixMonthSubscribed", false))
        assertTrue(prefs.getBoolean("removeAdsPurchased", false))
        assertFalse(prefs.getBoolean("showAds", true))
        assertEquals(SplashScreen::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun linkActions() {
        launch()
        assertTrue(click("http://riafy.me/privacy"))
        assertTrue(started()!!.hasExtra("privacy"))
        click("http://riafy.me/terms")
        assertEquals(PrivacyAndTerms::class.java.name, started()!!.apply { assertTrue(hasExtra("termsofuse")) }.component!!.className)
        click("http://riafy.me/subscription-terms")
        assertEquals(Intent.ACTION_VIEW, started()!!.action)
        click("http://riafy.me/vibrate")
        assertEquals(100L, shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        click("http://riafy.me/assesmentCompleted")
        assertTrue(prefs.getBoolean("assistantOpened", false))
        click("http://riafy.me/request-notification-permission")
        assertTrue(prefs.getBoolean("NotifyPermissionAsked", false))
        assertTrue(click("http://riafy.me/request-rating-permission"))
        prefs.edit().putString("sixmonth_period", "P2M").apply()
        click("http://riafy.me/refresh")
        assertEquals("setIAPValues('6month_intro_period','P2M',\"\")", shadowOf(webView).lastEvaluatedJavascript)
        assertTrue(click("http://riafy.me/unknown"))
        assertFalse(click("https://example.com/page"))
        assertFalse(activity.isFinishing)

        click("http://riafy.me/premiumclose")
        assertTrue(prefs.getBoolean("cancelPressedPremium", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun skipOpensTheAppFromAnyHost() {
        launch()
        click("https://example.com/skip")
        assertEquals(SplashScreen::class.java.name, started()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
