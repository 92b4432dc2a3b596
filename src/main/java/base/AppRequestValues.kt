package base

import android.content.Context
import java.net.URLEncoder

/**
 * The values the app sends with its requests: the installing package, the language and the
 * version code, plus one extra pair when both its parts are given.
 */
class AppRequestValues(context: Context, private val extraKey: String?, private val extraValue: String?) {
    private val installedFrom: String = context.packageName

    fun buildQuery(context: Context): String {
        val language = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            .getString("languageset", "en") ?: "en"
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val values = linkedMapOf("installedFrom" to installedFrom, "language" to language, "version" to version.toString())
        if (extraKey != null && extraValue != null) values[extraKey] = extraValue
        return values.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
    }
}
