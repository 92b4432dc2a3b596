package com.ixnonor.crafts.fragment.newTracking

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.ixnonor.crafts.R
import java.time.Duration
import java.util.concurrent.TimeUnit
import jp.shts.android.storiesprogressview.StoriesProgressView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoriesActivityTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()

    // One story of three pages, with one, two and three texts.
    private val stories = """{"home":{"stories":[{"pages":[
        {"topImageUrl":"http://img/t0","bottomImageUrl":"http://img/b0","backgroundColor":"#112233","textColor":"#000000",
         "texts":[{"text":"Yarn basics","bold":true}]},
        {"topImageUrl":"http://img/t1","bottomImageUrl":"http://img/b1","backgroundColor":"#223344","textColor":"#000000",
         "texts":[{"text":"Pick a hook","bold":false},{"text":"5 mm","bold":true}]},
        {"topImageUrl":"http://img/t2","bottomImageUrl":"http://img/b2","backgroundColor":"#445566","textColor":"#000000",
         "texts":[{"text":"Slip knot","bold":true},{"text":"Chain ten","bold":false},{"text":"Done","bold":true}]}]}]}}"""

    @Before
    fun startServer() {
        server.start()
        System.setProperty("stories.url", server.url("/").toString())
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("stories.url")
    }

    private fun launch(): StoriesActivity = Robolectric.buildActivity(
        StoriesActivity::class.java, Intent(app, StoriesActivity::class.java).putExtra("dietData", "7"),
    ).setup().get()

    private fun awaitPage(activity: StoriesActivity) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.findViewById<View>(R.id.progressBar).visibility == View.GONE) return
            Thread.sleep(20)
        }
    }

    private fun StoriesActivity.texts() =
        listOf(R.id.first_textview, R.id.second_textview, R.id.third_textview).map { findViewById<TextView>(it).text.toString() }

    private fun StoriesActivity.sizes() =
        listOf(R.id.first_textview, R.id.second_textview, R.id.third_textview).map { findViewById<TextView>(it).textSize }

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun loadsThePagesAndShowsPageZero() {
        server.enqueue(MockResponse().setBody(stories))
        val activity = launch()
        awaitPage(activity)

        val request = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/stories?id=7&type=story&installedFrom=com.ixnonor.crafts&language=en&version=1", request.path)
        assertEquals(listOf("Yarn basics", " ", " "), activity.texts())
        assertEquals(listOf(30f, 23f, 23f), activity.sizes())
        assertEquals(3, activity.findViewById<StoriesProgressView>(R.id.stories).childCount)
        // The background is the colour stored last, that of the last page.
        val background = activity.findViewById<View>(R.id.layout).background as ColorDrawable
        assertEquals(0xFF445566.toInt(), background.color)
    }

    @Test
    fun pagesAdvanceEveryFiveSecondsAndOnTapsUntilTheScreenCloses() {
        server.enqueue(MockResponse().setBody(stories))
        val activity = launch()
        awaitPage(activity)

        advance(4900)
        assertEquals("Yarn basics", activity.texts()[0])
        advance(200)
        assertEquals(listOf("Pick a hook", "5 mm", " "), activity.texts())
        assertEquals(listOf(23f, 30f, 23f), activity.sizes())

        activity.findViewById<View>(R.id.skip).performClick()
        assertEquals(listOf("Slip knot", "Chain ten", "Done"), activity.texts())
        activity.findViewById<View>(R.id.reverse).performClick()
        assertEquals("Pick a hook", activity.texts()[0])
        activity.onPrev()
        assertEquals("Yarn basics", activity.texts()[0])
        activity.onPrev()
        assertEquals("Yarn basics", activity.texts()[0])

        activity.findViewById<View>(R.id.skip).performClick()
        activity.findViewById<View>(R.id.skip).performClick()
        activity.findViewById<View>(R.id.skip).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aHeldPressPausesTheStoryAndIsNoTap() {
        server.enqueue(MockResponse().setBody(stories))
        val activity = launch()
        awaitPage(activity)
        val skip = activity.findViewById<View>(R.id.skip)
        fun touch(action: Int) {
            val now = SystemClock.uptimeMillis()
            skip.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }

        touch(MotionEvent.ACTION_DOWN)
        advance(6000)
        Thread.sleep(600) // the touch listener times the press on the real clock
        assertEquals("Yarn basics", activity.texts()[0])
        touch(MotionEvent.ACTION_UP)
        assertEquals("Yarn basics", activity.texts()[0])

        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        assertEquals("Pick a hook", activity.texts()[0])
    }

    @Test
    fun otherLanguagesAreAskedForAndUseSmallerFonts() {
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putString("languageset", "fr").apply()
        server.enqueue(MockResponse().setBody(stories))
        val activity = launch()
        awaitPage(activity)

        assertTrue(server.takeRequest(1, TimeUnit.SECONDS)!!.path!!.contains("&language=fr&"))
        assertEquals(listOf(28f, 20f, 20f), activity.sizes())
        activity.onNext()
        assertEquals(listOf(20f, 28f, 20f), activity.sizes())
    }

    @Test
    fun pagesOfEveryStoryStayInStepWhateverTheirTextCount() {
        // Two stories: four texts, then no texts and no colour; then a null text.
        server.enqueue(MockResponse().setBody("""{"home":{"stories":[{"pages":[
            {"topImageUrl":"t0","bottomImageUrl":"b0","backgroundColor":"#112233",
             "texts":[{"text":"A","bold":true},{"text":"B"},{"text":"C"},{"text":"D"}]},
            {"topImageUrl":"t1","bottomImageUrl":"b1"}]},
            {"pages":[{"topImageUrl":"t2","bottomImageUrl":"b2","texts":[{"bold":false},{"text":"Last","bold":true}]}]}]}}"""))
        val activity = launch()
        awaitPage(activity)

        assertEquals(3, activity.findViewById<StoriesProgressView>(R.id.stories).childCount)
        assertEquals(listOf("A", "B", "C"), activity.texts())
        activity.findViewById<View>(R.id.skip).performClick()
        assertEquals(listOf(" ", " ", " "), activity.texts())
        activity.findViewById<View>(R.id.skip).performClick()
        assertEquals(listOf(" ", "Last", " "), activity.texts())
        assertEquals(listOf(23f, 30f, 23f), activity.sizes())
    }

    @Test
    fun offlineShowsTheDialogWhoseOkLoadsAnyway() {
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        connectivity.setActiveNetworkInfo(null)
        server.enqueue(MockResponse().setBody(stories))
        val activity = launch()

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.no_internet_mesaage), shadowOf(dialog).message)
        assertEquals(0, server.requestCount)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitPage(activity)
        assertEquals("Yarn basics", activity.texts()[0])
    }

    @Test
    fun aFailedOrUnsuccessfulRequestShowsTheLoadError() {
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        for (shown in 1..3) {
            val activity = launch()
            awaitPage(activity)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
            assertEquals(shown, ShadowToast.shownToastCount())
            assertEquals(app.getString(R.string.failed_to_load_try_again), ShadowToast.getTextOfLatestToast())
            assertEquals("", activity.texts()[0])
        }
    }
}
