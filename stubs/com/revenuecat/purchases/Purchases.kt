// Stand-in for the RevenueCat billing service (com.revenuecat.purchases), NOT the real SDK: only the
// members this app calls. It answers unpaid: no entitlements, no active subscriptions, and every
// purchase fails, unless a test's own call adds a product to paidProductIds. Its offerings come from
// stubs/revenuecat-catalogue.json, or from a catalogue a test hands in.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.models.Period
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.PricingPhase
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.models.SubscriptionOption
import org.json.JSONObject

class Purchases private constructor(val configuration: PurchasesConfiguration) {
    var attributes: Map<String, String> = emptyMap()
        private set

    fun setAttributes(attributes: Map<String, String>) {
        this.attributes = this.attributes + attributes
    }

    internal fun customerInfo(): CustomerInfo {
        val paid = paidProductIds.toSet()
        val offerings = offerings()
        val entitlements = paid.mapNotNull { id ->
            offerings.entitlementOf[id]?.let { it to EntitlementInfo(id) }
        }.toMap()
        return CustomerInfo(EntitlementInfos(entitlements), paid)
    }

    internal fun offerings(): Offerings = catalogue ?: readCatalogue()

    companion object {
        private var instance: Purchases? = null

        // Test controls: only tests set these.
        val paidProductIds: MutableSet<String> = mutableSetOf()
        var catalogue: Offerings? = null

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration).also { instance = it }

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException(
                "Purchases has not been configured. Call Purchases.configure first."
            )

        @JvmStatic
        val isConfigured: Boolean
            get() = instance != null

        /** Forgets the configuration, paid products and test catalogue. Tests only. */
        fun reset() {
            instance = null
            paidProductIds.clear()
            catalogue = null
        }

        /** Reads the catalogue: {"current": id, "offerings": {id: [{"product", "package", "entitlement", "phases"}]}}. */
        fun parseCatalogue(json: String): Offerings {
            val root = JSONObject(json)
            val all = root.getJSONObject("offerings")
            val entitlementOf = HashMap<String, String>()
            val offerings = all.keys().asSequence().associateWith { id ->
                val items = all.getJSONArray(id)
                Offering(id, (0 until items.length()).map { i ->
                    val item = items.getJSONObject(i)
                    val productId = item.getString("product")
                    if (item.has("entitlement")) entitlementOf[productId] = item.getString("entitlement")
                    val phases = item.getJSONArray("phases")
                    val pricingPhases = (0 until phases.length()).map { p ->
                        val phase = phases.getJSONObject(p)
                        PricingPhase(
                            Price(phase.getString("formatted"), phase.getLong("micros")),
                            Period.parse(phase.optString("period", "")),
                        )
                    }
                    Package(item.getString("package"), StoreProduct(productId, pricingPhases.last().price, SubscriptionOption(pricingPhases)))
                })
            }
            return Offerings(offerings[root.optString("current")], entitlementOf)
        }

        private fun readCatalogue(): Offerings {
            val stream = Purchases::class.java.getResourceAsStream("/revenuecat-catalogue.json")
                ?: return Offerings(null, emptyMap())
            return parseCatalogue(stream.bufferedReader().use { it.readText() })
        }
    }
}

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit = {}, onSuccess: (Offerings) -> Unit) {
    onSuccess(offerings())
}

fun Purchases.getCustomerInfoWith(onError: (PurchasesError) -> Unit = {}, onSuccess: (CustomerInfo) -> Unit) {
    onSuccess(customerInfo())
}

fun Purchases.restorePurchasesWith(onError: (PurchasesError) -> Unit = {}, onSuccess: (CustomerInfo) -> Unit) {
    onSuccess(customerInfo())
}

fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit = { _, _ -> },
    onSuccess: (StoreTransaction?, CustomerInfo) -> Unit,
) {
    val productId = purchaseParams.pkg.product.id
    if (productId in Purchases.paidProductIds) {
        onSuccess(StoreTransaction(productId), customerInfo())
    } else {
        onError(PurchasesError("The purchase of $productId was not completed: this build has no store."), false)
    }
}

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String) {
    class Builder(private val context: Context, private val apiKey: String) {
        fun build() = PurchasesConfiguration(context, apiKey)
    }
}

class PurchaseParams private constructor(val activity: Activity, val pkg: Package) {
    class Builder(private val activity: Activity, private val pkg: Package) {
        fun build() = PurchaseParams(activity, pkg)
    }
}

class Offerings(val current: Offering?, internal val entitlementOf: Map<String, String>)

class Offering(val identifier: String, val availablePackages: List<Package>) {
    val lifetime: Package? get() = availablePackages.firstOrNull { it.identifier == "\$rc_lifetime" }
    val monthly: Package? get() = availablePackages.firstOrNull { it.identifier == "\$rc_monthly" }
}

class Package(val identifier: String, val product: StoreProduct)

class CustomerInfo(val entitlements: EntitlementInfos, val activeSubscriptions: Set<String>)

class EntitlementInfos(val active: Map<String, EntitlementInfo>)

class EntitlementInfo(val productIdentifier: String)

class PurchasesError(val message: String)
