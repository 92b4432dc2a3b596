package app.webview

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.ixnonor.crafts.R
import com.ixnonor.crafts.activity.SplashScreen
import com.ixnonor.crafts.rc_old_oboarding.RCOldOnboardingActivity
import com.revenuecat.purchases.Purchases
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

/** Deep-link purchases, as the onboarding page's premium client hands them to PremiumPurchaseHandler. */
@RunWith(RobolectricTestRunner::class)
class PremiumPurchaseHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val activity = Robolectric.buildActivity(RCOldOnboardingActivity::class.java).setup().get()
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val client = shadowOf(webView).webViewClient as PremiumWebClient

    @After
    fun resetBilling() = Purchases.reset()

    private fun buy(plan: String) = client.shouldOverrideUrlLoading(
        webView, "http://linkhub.example/premium/" + Uri.encode("{\"iap\":\"$plan\"}"),
    )

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun press(button: Int) {
        dialog()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun aFirstPurchaseOffersRestoreThenSetsThePlanAndCongratulates() {
        Purchases.paidProductIds.add("rstream_premium__iap_ios4")
        prefs.edit().putBoolean("monthlySubscribed", false).apply()
        buy("lifetime")
        assertTrue(prefs.getBoolean("newAssistantParameter", false))

        // "pro" is active: restore or continue.
        val offer = shadowOf(dialog())
        assertEquals(app.getString(R.string.hello), offer.title)
        assertEquals(app.getString(R.string.realtime_purchase_robot_setup_update), offer.message)
        assertEquals(app.getString(R.string.restore_subscription), dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(app.getString(R.string._continue), dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        press(DialogInterface.BUTTON_NEGATIVE)

        assertTrue(prefs.getBoolean("purchased", false))
        assertFalse(prefs.getBoolean("monthlySubscribed", true))
        assertTrue(prefs.getBoolean("premiumapp", false))
        assertEquals("Premium User", shadowOf(dialog()).title)
        assertNull(started())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(SplashScreen::class.java.name, started()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun switchingPlansWarnsBeforeBuying() {
        prefs.edit().putBoolean("sixMonthSubscribed", true).apply()
        buy("monthly")
        assertEquals("You already have another subscription", shadowOf(dialog()).title)
        assertTrue(prefs.getBoolean("assistantNewPremium", false))

        Purchases.paidProductIds.add("monthly_premium_ios4:p1m")
        prefs.edit().putBoolean("appOpened", true).apply()
        press(DialogInterface.BUTTON_POSITIVE)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(prefs.getBoolean("monthlySubscribed", false))
        assertFalse(prefs.getBoolean("sixMonthSubscribed", true))
        assertEquals(SplashScreen::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun restoreMapsTheFirstActiveSubscription() {
        Purchases.paidProductIds.add("6month_premium_ios4:p6m")
        buy("6month")
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("sixMonthSubscribed", false))
        assertFalse(prefs.getBoolean("purchased", false))
        assertTrue(prefs.getBoolean("premiumapp", false))
        assertEquals(SplashScreen::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun introOffersBuyTheIntroProductAsTheSixMonthPlan() {
        Purchases.paidProductIds.add("6month_premium_yearly_annual_india:p6m")
        prefs.edit().putBoolean("appOpened", true).apply()
        client.shouldOverrideUrlLoading(webView, "http://linkhub.example/introductory")
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(prefs.getBoolean("sixMonthSubscribed", false))
        assertEquals(SplashScreen::class.java.name, started()!!.component!!.className)

        prefs.edit().putBoolean("monthlySubscribed", true).apply()
        buy("6monthintro")
        assertEquals("You already have another subscription", shadowOf(dialog()).title)
    }

    @Test
    fun inputThatIsNotAPlanStartsNothing() {
        client.shouldOverrideUrlLoading(webView, "http://linkhub.example/premium/not-json")
        buy("weekly")
        assertNull(dialog())
        client.shouldOverrideUrlLoading(webView, "http://linkhub.example/onboarding/" + Uri.encode("{\"gender\":\"m\",\"food\":\"any\"}"))
        assertNull(dialog())
        assertEquals("m", prefs.getString("g", ""))
        assertFalse(prefs.getBoolean("premiumapp", true))
    }
}
