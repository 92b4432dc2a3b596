package com.ixnonor.crafts

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.ixnonor.crafts.activity.SplashScreen
import com.ixnonor.crafts.fragment.newTracking.StoriesActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The program's start under Robolectric (README): launches SplashScreen as the launcher does and
 * prints the screen it reaches and what that screen loaded. With -Dstories=<parent id> it opens the
 * stories screen instead, against the stories server at -Dstories.url.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val parentId = System.getProperty("stories")
        if (parentId != null) {
            val stories = Robolectric.buildActivity(StoriesActivity::class.java,
                Intent(app, StoriesActivity::class.java).putExtra("dietData", parentId)).setup().get()
            repeat(50) { if (stories.findViewById<TextView>(R.id.first_textview).text.isEmpty()) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
            for (id in listOf(R.id.first_textview, R.id.second_textview, R.id.third_textview)) {
                println("stories page 0: " + stories.findViewById<TextView>(id).text)
            }
            return
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launcher).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        println("SplashScreen started: " + next.component?.className)
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next).setup().get()
        val web = screen.findViewById<WebView>(R.id.webView)
        println("it loaded: " + (web?.let { shadowOf(it).lastLoadedUrl } ?: "(no web page)"))
    }
}
