package app.webview

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Vibrator
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.dialogs.WidthDialog
import com.ixnonor.crafts.R
import com.ixnonor.crafts.activity.SecondMainActivity
import com.ixnonor.crafts.activity.SplashScreen
import com.ixnonor.crafts.camera.GeminiWebActivity
import com.ixnonor.crafts.fragment.settings.SettingsActivity
import com.ixnonor.crafts.newOnboarding.PaywallActivityIntro
import com.ixnonor.crafts.onboarding_activity.PrivacyAndTerms
import com.ixnonor.crafts.rc_old_oboarding.RCOldOnboardingActivity
import com.revenuecat.purchases.Purchases
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PremiumWebClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val activity = Robolectric.buildActivity(
        RCOldOnboardingActivity::class.java, Intent(app, RCOldOnboardingActivity::class.java).putExtra("link", "deep"),
    ).setup().get()
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val client = shadowOf(webView).webViewClient as PremiumWebClient

    @After
    fun resetBilling() = Purchases.reset()

    private fun click(url: String) = client.shouldOverrideUrlLoading(webView, url)

    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun splashScreenRoutesByAppOpenedAndPassesItsExtras() {
        fun splash() = Robolectric.buildActivity(SplashScreen::class.java, Intent(app, SplashScreen::class.java).putExtra("personData", "p"))
            .setup().get()
        var screen = splash()
        assertTrue(screen.isFinishing)
        var next = shadowOf(screen).nextStartedActivity
        assertEquals(RCOldOnboardingActivity::class.java.name, next.component!!.className)
        assertEquals("p", next.getStringExtra("personData"))

        prefs.edit().putBoolean("appOpened", true).apply()
        screen = splash()
        next = shadowOf(screen).nextStartedActivity
        assertEquals(SecondMainActivity::class.java.name, next.component!!.className)
        assertEquals("p", next.getStringExtra("personData"))
    }

    @Test
    fun onboardingLoadsItsPageWithJavaScript() {
        assertEquals("file:///android_asset/onboarding.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertFalse(client.getPremiumPageLoaded())
    }

    @Test
    fun premiumPagesGetStoredPricesOrThoseOfTheOfferings() {
        client.onPageFinished(webView, "https://app.example/onboarding#slide6")
        assertTrue(client.getPremiumPageLoaded())
        assertEquals("setIAPValues('monthly','\$4.99',4990000)", lastScript())
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("setIAPValues('6month_trial','P3D')", lastScript())

        prefs.edit().clear().apply()
        client.onPageFinished(webView, "https://app.example/premium.html")
        assertEquals("\$29.99||29990000", prefs.getString("lifetime", ""))
        assertEquals("\$4.99 b;b 4990000", prefs.getString("monthly", ""))

        webView.loadUrl("file:///android_asset/introductory/newPremium.html")
        click("http://linkhub.example/refresh")
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("setIAPValues('6month_intro_period','',\"\")", lastScript())
    }

    @Test
    fun linksOpenTheirScreens() {
        click("http://linkhub.example/sharetheapp")
        assertEquals(Intent.ACTION_CHOOSER, started().action)

        click("http://kitchenapp.example/openurl2/https://example.com/a")
        val article = started()
        assertEquals(SecondMainActivity::class.java.name, article.component!!.className)
        val main = Robolectric.buildActivity(SecondMainActivity::class.java, article).setup().get()
        assertEquals("https://example.com/a", shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        click("https://apps.linkhub.example/open-live-camera/%7B%22ImageName%22%3A%22scarf%22%7D")
        assertEquals("scarf", started().getStringExtra("userElement"))
        click("http://linkhub.example/settingsPage")
        assertEquals(SettingsActivity::class.java.name, started().component!!.className)
        click("http://linkhub.example/privacy")
        val privacy = started()
        assertTrue(privacy.hasExtra("privacy"))
        val page = Robolectric.buildActivity(PrivacyAndTerms::class.java, privacy).setup().get()
        assertEquals(app.getString(R.string.privacy_text), page.findViewById<TextView>(R.id.text).text)
        click("http://linkhub.example/terms")
        assertTrue(started().hasExtra("termsofuse"))
        click("http://kitchenapp.example/premium")
        val paywall = started()
        assertEquals(PaywallActivityIntro::class.java.name, paywall.component!!.className)
        assertTrue(paywall.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        click("http://linkhub.example/subscription-terms")
        assertEquals(Intent.ACTION_VIEW, started().action)
        click("http://kitchenapp.example/activateVoiceSearch")
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started().action)
        click("https://example.com/page")
        assertEquals("https://example.com/page", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun linksKeepStateAndShowDialogs() {
        click("http://linkhub.example/AssistantJson/%7B%22name%22%3A%22helper%22%7D")
        assertEquals("{\"name\":\"helper\"}", prefs.getString("AssistantJson", ""))
        click("http://linkhub.example/AssistantPageLoaded")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("setAssistantJson(${JSONObject.quote("{\"name\":\"helper\"}")})", lastScript())
        assertTrue(click("http://linkhub.example/learnVideos/%5B%7B%22id%22%3A%221%22%2C%22tags%22%3A%5B%22a%22%5D%7D%5D"))
        click("http://linkhub.example/assesmentCompleted")
        assertTrue(prefs.getBoolean("assistantOpened", false))
        click("http://linkhub.example/vibrate")
        assertEquals(40L, shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)

        click("http://linkhub.example/premiumpop")
        val dialog = ShadowDialog.getLatestDialog() as WidthDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.resources.displayMetrics.widthPixels, dialog.window!!.attributes.width)
        assertTrue(prefs.getBoolean("cancelPressedPremium", false))

        prefs.edit().putString("monthly", "\$1b;b1000000").apply()
        click("http://linkhub.example/refresh")
        assertEquals("setIAPValues('monthly','\$1',1000000)", lastScript())

        click("http://linkhub.example/premiumpopsettings")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineLinksShowTheSnackbar() {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertTrue(click("https://example.com/page"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(activity.window.decorView).contains("Please check your internet connection!"))
        assertEquals("file:///android_asset/onboarding.html", shadowOf(webView).lastLoadedUrl)
        // The app's own sentinel links still work offline.
        click("http://linkhub.example/settingsPage")
        assertEquals(SettingsActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun changePrefAndSkipOpenTheApp() {
        prefs.edit().putBoolean("monthlySubscribed", true).apply()
        click("http://linkhub.example/changePref/%7B%22gender%22%3A%22f%22%2C%22food%22%3A%22veg%22%7D")
        val splash = started()
        assertEquals("{\"gender\":\"f\",\"food\":\"veg\"}", splash.getStringExtra("personData"))
        assertEquals("veg", prefs.getString("f", ""))
        assertTrue(prefs.getBoolean("premiumapp", false))

        prefs.edit().putBoolean("monthlySubscribed", false).apply()
        click("http://linkhub.example/skip")
        assertFalse(prefs.getBoolean("premiumapp", true))
        assertTrue(prefs.getBoolean("appOpened", false))
        assertEquals("deep", started().getStringExtra("link"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun premiumFromTheAssistantBuysTheAssistantElseOpensThePaywall() {
        click("http://linkhub.example/premium")
        assertEquals(PaywallActivityIntro::class.java.name, started().component!!.className)

        Purchases.paidProductIds.add("assistant_premium_iap_ios4")
        webView.loadUrl("https://assistant.example/today/bots/ketoOrNot/genesisAI.php")
        click("https://apps.linkhub.example/premium")
        assertEquals("PremiumBuyFromAssistant", prefs.getString("PremiumBuyFrom", ""))
        assertTrue(prefs.getBoolean("purchased", false))
        assertEquals(SplashScreen::class.java.name, started().component!!.className)
    }

    @Test
    fun aRecentFullAppPurchaseOnSlideThreeShowsThePremiumDialogOnce() {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        prefs.edit().putString("fullAppConsumablePurchaseDate", format.format(System.currentTimeMillis() - 8 * 86_400_000L)).apply()
        webView.loadUrl("https://app.example/onboarding#slide3")
        click("http://linkhub.example/settingsPage")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        prefs.edit().putString("fullAppConsumablePurchaseDate", format.format(System.currentTimeMillis() - 86_400_000L)).apply()
        assertTrue(click("http://linkhub.example/settingsPage"))
        assertEquals("Premium User", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(prefs.getBoolean("appOpened", false))
        started()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
