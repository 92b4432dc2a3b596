// Stand-in for the RevenueCat billing service's product models, NOT the real SDK (see ../Purchases.kt).
package com.revenuecat.purchases.models

class StoreProduct(val id: String, val price: Price, val defaultOption: SubscriptionOption?)

class Price(val formatted: String, val amountMicros: Long)

class SubscriptionOption(val pricingPhases: List<PricingPhase>)

class PricingPhase(val price: Price, val billingPeriod: Period)

class StoreTransaction(val productIdentifier: String)

class Period(val value: Int, val unit: Unit) {
    enum class Unit { DAY, WEEK, MONTH, YEAR, UNKNOWN }

    companion object {
        /** "P6M" gives 6 MONTH; anything else gives 0 UNKNOWN. */
        fun parse(iso: String): Period {
            val match = Regex("P(\\d+)([DWMY])").matchEntire(iso) ?: return Period(0, Unit.UNKNOWN)
            val unit = Unit.values().first { it.name.startsWith(match.groupValues[2]) }
            return Period(match.groupValues[1].toInt(), unit)
        }
    }
}
