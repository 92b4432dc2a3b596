/*
 * Wraps the RevenueCat Purchases SDK as a process-wide singleton, and configure must run before
 * the methods that call Purchases.sharedInstance. Results go back through callbacks as Kotlin
 * Result values, and each SDK error becomes an Exception carrying the error message. Successful
 * offerings and customer info responses are stored in two cached fields. purchase reads the
 * offerings cache to skip a network round trip, and hasProEntitlement answers from the customer
 * info cache alone.
 */
package app.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith

object RevenueCatManager {

    /**
     * Set by each successful fetchOfferings. purchase reuses it whenever it is non-null and never
     * refreshes it, so an offering set stays in use until another fetch replaces it.
     */
    private var cachedOfferings: Offerings? = null
    /**
     * Updated by customer info fetches, purchases and restores. hasProEntitlement reads only this
     * field.
     */
    private var cachedCustomerInfo: CustomerInfo? = null

    fun configure(context: Context) {
        // The key is chosen from the running app's package name, so this code serves several apps.
        val apiKey = getApiKeyForPackage(context)
        val configuration = PurchasesConfiguration.Builder(context, apiKey)
            .build()
        Purchases.configure(configuration)

        // Set Firebase App Instance ID for RevenueCat Integrations
        try {
            // The instance id resolves asynchronously, so the attribute is set later from the
            // listener. It is set only when the task succeeds with a non-null id.
            FirebaseAnalytics.getInstance(context).appInstanceId.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    // The backslash keeps the dollar sign literal instead of starting a string
                    // template, so the key is "$firebaseAppInstanceId".
                    Purchases.sharedInstance.setAttributes(
                        mapOf("\$firebaseAppInstanceId" to task.result.toString())
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Pre-fetch offerings into the cache used by purchase()
        try {
            // The callback only logs, but fetchOfferings fills cachedOfferings so that a later
            // purchase can skip the fetch. If this fetch fails, purchase fetches again.
            fetchOfferings { result ->
                if (result.isSuccess) {
                    val offerings = result.getOrNull()
                    val details = offerings?.current
                    Log.d("RevenueCatManager", "Offerings pre-fetched: ${details?.identifier}")
                }
            }
        } catch (e : Exception){
            e.printStackTrace()
        }
    }

    private fun getApiKeyForPackage(context: Context): String {
        // Any package name not listed falls through to the default key.
        return when (context.packageName) {
            "violin.learning.lessons.beginners" -> "goog_PLACEHOLDER_KEY_VIOLIN"
            "easy.airfryer.recipes" -> "goog_PLACEHOLDER_KEY_AIRFRYER"
            "men.hairstyle.haircut" -> "goog_PLACEHOLDER_KEY_DEFAULT"
            "learn.all.anime.drawing" -> "goog_PLACEHOLDER_KEY_ANIME_DRAWING"
            "embroidery.design.app.tutorial" -> "goog_PLACEHOLDER_KEY_EMBROIDERY"
            "learning.guitar.chords" -> "goog_PLACEHOLDER_KEY_GUITAR"
            "learn.ukulele.beginners" -> "goog_PLACEHOLDER_KEY_UKULELE"
            "manga.anime.toon" -> "goog_PLACEHOLDER_KEY_MANGA"
            "learn.knitting.Crochet.step" -> "goog_PLACEHOLDER_KEY_KNITTING"
            "learn.dance.move.step" -> "goog_PLACEHOLDER_KEY_DANCE"
            "com.ixnonor.learndrawing" -> "goog_PLACEHOLDER_KEY_LEARN_DRAWING"
            "com.ixnonor.crafts" -> "goog_PLACEHOLDER_KEY_CRAFTS"
            "jewellery.maker.making.tutorial" -> "goog_PLACEHOLDER_KEY_JEWELLERY"
            else -> "goog_PLACEHOLDER_KEY_DEFAULT"
        }

    }

    /**
     * The offerings are cached before the caller is notified, so code run from onResult already
     * sees the new cache.
     */
    fun fetchOfferings(onResult: (Result<Offerings>) -> Unit) {
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error ->
                onResult(Result.failure(Exception(error.message)))
            },
            onSuccess = { offerings ->
                cachedOfferings = offerings
                onResult(Result.success(offerings))
            }
        )
    }

    fun fetchCustomerInfo(onResult: (Result<CustomerInfo>) -> Unit) {
        try{
            // Calling this before configure gives the caller a failure Result instead of touching
            // sharedInstance.
            if (!Purchases.isConfigured) {
                onResult(Result.failure(Exception("RevenueCat not configured")))
                return
            }
            Purchases.sharedInstance.getCustomerInfoWith(
                onError = { error ->
                    onResult(Result.failure(Exception(error.message)))
                },
                onSuccess = { customerInfo ->
                    cachedCustomerInfo = customerInfo
                    onResult(Result.success(customerInfo))
                }
            )

        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    fun purchase(
        activity: Activity,
        productId: String,
        onResult: (Result<Pair<String, CustomerInfo>>) -> Unit
    ) {
        // Copying the field into a local lets the null check smart-cast it.
        val offeringsCache = cachedOfferings
        if (offeringsCache != null) {
            purchaseMatchingProduct(productId, activity, onResult, offeringsCache)
        } else {
            fetchOfferings { result ->
                val error = result.exceptionOrNull()
                if (error == null) {
                    // With no exception the Result is a success, so getOrNull returns the
                    // offerings.
                    val offerings = result.getOrNull() as Offerings
                    purchaseMatchingProduct(productId, activity, onResult, offerings)
                } else {
                    onResult(Result.failure(error))
                }
            }
        }
    }

    private fun purchaseMatchingProduct(
        productId: String,
        activity: Activity,
        onResult: (Result<Pair<String, CustomerInfo>>) -> Unit,
        offerings: Offerings
    ) {
        // A product also matches on the part before ':'. For example, the request
        // "premium:monthly" has the base "premium", so a package "premium:yearly" matches too. An
        // id without ':' is its own base.
        val productBase = productId.substringBefore(':')
        Log.d("purchaseCheck", productId)

        // Only the current offering is searched, and find takes the first match in package order.
        // With no current offering the result is null and the caller gets "Product not found".
        val packageToPurchase = offerings.current?.availablePackages?.find { pkg ->
            pkg.product.id == productId || pkg.product.id.substringBefore(':') == productBase
        }

        if (packageToPurchase != null) {
            Purchases.sharedInstance.purchaseWith(
                PurchaseParams.Builder(activity, packageToPurchase).build(),
                onError = { error, _ ->
                    onResult(Result.failure(Exception(error.message)))
                },
                onSuccess = { _, customerInfo ->
                    cachedCustomerInfo = customerInfo
                    onResult(Result.success(Pair(packageToPurchase.product.id, customerInfo)))
                }
            )
        } else {
            onResult(Result.failure(Exception("Product not found: $productId")))
        }
    }

    fun restorePurchases(onResult: (Result<CustomerInfo>) -> Unit) {
        Purchases.sharedInstance.restorePurchasesWith(
            onError = { error ->
                onResult(Result.failure(Exception(error.message)))
            },
            onSuccess = { customerInfo ->
                cachedCustomerInfo = customerInfo
                onResult(Result.success(customerInfo))
            }
        )
    }

    /**
     * Returns true if the user currently holds the "pro" entitlement.
     * Uses cached customer info.
     */
    fun hasProEntitlement(): Boolean {
        // Returns false until a fetch, purchase or restore has filled the cache.
        val customerInfo = cachedCustomerInfo ?: return false
        return customerInfo.entitlements.active.containsKey("pro")
    }

    /**
     * Checks pro entitlement from RevenueCat SDK directly.
     */
    fun checkProEntitlement(callback: (Boolean) -> Unit) {
        // Always asks the SDK, and a failure Result yields false. Because fetchCustomerInfo also
        // updates the cache, later hasProEntitlement calls see this answer.
        fetchCustomerInfo { customerInfoResult ->
            if (customerInfoResult.exceptionOrNull() == null) {
                val customerInfo = customerInfoResult.getOrNull() as CustomerInfo
                val isPro = customerInfo.entitlements.active.containsKey("pro")
                callback(isPro)
            } else {
                callback(false)
            }
        }
    }
}
