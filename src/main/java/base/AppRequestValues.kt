package base

import android.content.Context
import java.net.URLEncoder

/** The values the app sends with its requests: the installing package, the language and the version code. */
@Suppress("UNUSED_PARAMETER")
class AppRequestValues(context: Context, extraKey: String?, extraValue: String?) {
    private val installedFrom: String = context.packageName

    fun buildQuery(context: Context): String {
        val language = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            .getString("languageset", "en") ?: "en"
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val values = linkedMapOf("installedFrom" to installedFrom, "language" to language, "version" to version.toString())
        return values.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
    }
}
