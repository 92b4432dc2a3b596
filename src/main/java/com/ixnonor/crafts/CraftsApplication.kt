package com.ixnonor.crafts

import android.app.Application
import app.billing.RegularPurchaseManager
import app.billing.RevenueCatManager

/** The app's start: configures billing and stores the live prices the premium pages show. */
class CraftsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RevenueCatManager.configure(this)
        RegularPurchaseManager(getSharedPreferences(packageName, MODE_PRIVATE)).fetchOfferings()
    }
}
