package com.ixnonor.crafts.fragment.newTracking

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The stories client. Its base URL is the system property "stories.url", by default the stories
 * stand-in of stubs/ on this machine; callbacks run on the main thread.
 */
object RetrofitHolder {
    private const val DEFAULT_URL = "http://localhost:8090/"
    private var retrofit: Retrofit? = null

    fun getClient(): Retrofit? {
        val url = System.getProperty("stories.url") ?: DEFAULT_URL
        if (retrofit?.baseUrl()?.toString() != url) {
            val main = Handler(Looper.getMainLooper())
            retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { main.post(it) }
                .build()
        }
        return retrofit
    }
}
