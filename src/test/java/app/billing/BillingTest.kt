package app.billing

import android.app.Activity
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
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

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun resetBilling() = Purchases.reset()

    private fun purchase(id: String): Result<Pair<String, CustomerInfo>> {
        var outcome: Result<Pair<String, CustomerInfo>>? = null
        RevenueCatManager.purchase(activity, id) { outcome = it }
        return outcome!!
    }

    @Test
    fun appStartConfiguresBillingAndStoresLivePrices() {
        assertTrue(Purchases.isConfigured)
        assertTrue(Purchases.sharedInstance.attributes.containsKey("\$firebaseAppInstanceId"))
        assertEquals("\$4.99b;b4990000", prefs.getString("monthly", ""))
        assertEquals("P1M", prefs.getString("monthly_period", ""))
        assertEquals("monthly_premium_ios4", prefs.getString("monthly_premiumId", ""))
        assertEquals("\$19.99b;b19990000", prefs.getString("6month", ""))
        assertEquals("P6M", prefs.getString("6month_period", ""))
        assertEquals("P3D", prefs.getString("6month_trial", ""))
        assertEquals("\$29.99", prefs.getString("lifetime", ""))
        assertEquals("19.99:3.33", prefs.getString("6monthprice", ""))
        assertEquals("4.99:0.83", prefs.getString("6monthIntroprice", ""))
        assertEquals("P6M", prefs.getString("sixmonth_period", ""))
    }

    @Test
    fun customerInfoFailsBeforeConfigure() {
        Purchases.reset()
        var outcome: Result<CustomerInfo>? = null
        RevenueCatManager.fetchCustomerInfo { outcome = it }
        assertEquals("RevenueCat not configured", outcome!!.exceptionOrNull()!!.message)
        var isPro: Boolean? = null
        RevenueCatManager.checkProEntitlement { isPro = it }
        assertEquals(false, isPro)
    }

    @Test
    fun purchaseMatchesByFullIdOrBaseAndFailsWhenUnpaidOrUnknown() {
        assertEquals("Product not found: nothing_here", purchase("nothing_here").exceptionOrNull()!!.message)
        assertTrue(purchase("monthly_premium_ios4:p1m").isFailure)
        RevenueCatManager.fetchCustomerInfo { }
        assertFalse(RevenueCatManager.hasProEntitlement())

        Purchases.paidProductIds.add("monthly_premium_ios4:p1m")
        val paid = purchase("monthly_premium_ios4:p3m").getOrThrow()
        assertEquals("monthly_premium_ios4:p1m", paid.first)
        assertTrue(RevenueCatManager.hasProEntitlement())
        var isPro = false
        RevenueCatManager.checkProEntitlement { isPro = it }
        assertTrue(isPro)
        var restored: CustomerInfo? = null
        RevenueCatManager.restorePurchases { restored = it.getOrNull() }
        assertEquals(setOf("monthly_premium_ios4:p1m"), restored!!.activeSubscriptions)
    }

    @Test
    fun emptyOfferingsKeepStoredPricesAndCallBackOnce() {
        Purchases.catalogue = Offerings(null, emptyMap())
        prefs.edit().clear().putString("monthly", "kept").apply()
        var calls = 0
        RegularPurchaseManager(prefs).fetchOfferings { calls++ }
        assertEquals(1, calls)
        assertEquals("kept", prefs.getString("monthly", ""))
    }

    @Test
    fun regularPurchasesAddTheBasePlan() {
        val manager = RegularPurchaseManager(prefs)
        var failure: Throwable? = null
        manager.purchaseProduct(activity, "") { failure = it.exceptionOrNull() }
        assertEquals("No product ID available", failure!!.message)

        Purchases.paidProductIds.add("6month_premium_ios4:p6m")
        var info: CustomerInfo? = null
        manager.purchaseSixMonth(activity) { info = it.getOrNull() }
        assertTrue(info!!.entitlements.active.containsKey("pro"))
        manager.purchaseLifetime(activity) { failure = it.exceptionOrNull() }
        assertTrue(failure!!.message!!.contains("rstream_premium__iap_ios4"))
    }

    @Test
    fun consumablePurchasesStoreTheirDateOrReportTheError() {
        val manager = ConsumablePurchaseManager(prefs)
        Purchases.paidProductIds.add("article_premium_iap_ios4")
        var result: Pair<Boolean, String?>? = null
        manager.purchaseArticle(activity, object : ConsumablePurchaseManager.ResultListener {
            override fun onResult(success: Boolean, message: String?) { result = success to message }
        })
        assertEquals(true to null, result)
        assertTrue(prefs.getString("articlePurchaseDate", "")!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))

        manager.purchaseFullAppWithCallback(activity) { success, message -> result = success to message }
        assertFalse(result!!.first)
        assertTrue(result!!.second!!.contains("unlockappfull_7_iap_ios4"))
        assertNull(prefs.getString("fullAppConsumablePurchaseDate", null))
    }

    @Test
    fun removeAdsPurchaseAndPrice() {
        val manager = RemoveAdsManager(prefs)
        var offerings: Offerings? = null
        RevenueCatManager.fetchOfferings { offerings = it.getOrNull() }
        assertEquals("\$2.99", manager.getRemoveAdsPrice(offerings))
        assertEquals("\$2.99", prefs.getString("removeAdsPrice", ""))
        assertNull(manager.getRemoveAdsPrice(Offerings(null, emptyMap())))

        Purchases.paidProductIds.add("new_adsremove_iap_ios4")
        var success = false
        manager.purchaseRemoveAdsWithCallback(activity) { ok, _ -> success = ok }
        assertTrue(success)
        assertTrue(prefs.getBoolean("removeAdsPurchased", false))
        assertFalse(prefs.getBoolean("showAds", true))
    }
}
