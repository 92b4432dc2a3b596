package app.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Logs analytics events with the stored "languageset" (default "en") as the "language" parameter. */
class AnalyticsTracker private constructor(private val context: Context) {

    fun logEvent(eventName: String) {
        val language = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            .getString("languageset", "en")
        FirebaseAnalytics.getInstance(context).logEvent(eventName, Bundle().apply { putString("language", language) })
    }

    companion object {
        @JvmStatic
        fun forActivity(context: Context) = AnalyticsTracker(context)
    }
}
