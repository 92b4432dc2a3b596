package app.paywall

import android.content.Context
import android.content.Intent
import com.ixnonor.crafts.newOnboarding.PaywallActivityIntro

object PaywallLauncher {
    fun launch(context: Context) {
        context.startActivity(Intent(context, PaywallActivityIntro::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
