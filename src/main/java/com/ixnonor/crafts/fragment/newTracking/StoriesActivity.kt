/*
 * Shows a paged story screen: each page has three lines of text and two images, and a
 * StoriesProgressView advances the pages on a timer. loadStories requests the story through
 * Retrofit, and StoriesLoadCallback flattens every page of every story into parallel lists indexed
 * by currentIndex. It then renders page 0 and starts the progress view, and the onNext and onPrev
 * listener callbacks re-render the neighbouring index. A touch on the skip or reverse area pauses
 * the timer while the finger is down. A quick tap then moves one page, while a long hold only
 * pauses.
 */
package com.ixnonor.crafts.fragment.newTracking

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixnonor.crafts.R
import com.ixnonor.crafts.fragment.newTracking.model.Base
import jp.shts.android.storiesprogressview.StoriesProgressView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own StoriesListener, so the progress view drives page changes by calling onNext,
 * onPrev and onComplete on this activity.
 */
class StoriesActivity : AppCompatActivity(), StoriesProgressView.StoriesListener {
    private var progressView: StoriesProgressView? = null

    /**
     * Position in the flat page lists, shared by onNext, onPrev and the load callback. It starts
     * at 0 and moves by exactly one per callback.
     */
    private var currentIndex = 0

    /**
     * Holds the text color of the most recently parsed page; it is only logged and written to
     * preferences, while the views use a fixed color.
     */
    private var textColor: String? = null

    /**
     * Stays null until the callback parses at least one page, then equals the number of pages
     * added; it becomes the progress view's segment count.
     */
    private var storiesCount: Int? = null
    private var firstTextView: TextView? = null
    private var secondTextView: TextView? = null
    private var thirdTextView: TextView? = null

    private var topImageView: ImageView? = null
    private var bottomImageView: ImageView? = null

    private var progressBar: ProgressBar? = null
    /**
     * Time of the last ACTION_DOWN in milliseconds, compared with the ACTION_UP time to tell a tap
     * from a hold.
     */
    var lastTouchTime: Long = 0

    /**
     * The six text and bold lists are parallel: the callback adds exactly one entry to each per
     * page, so index n in every list describes page n.
     */
    private var firstTexts = ArrayList<String>()
    /**
     * Bold flags are kept as strings; only the exact value "true" selects the semibold font, and
     * blanks or anything else select regular.
     */
    private var firstBolds = ArrayList<String>()

    private var secondTexts = ArrayList<String>()
    private var secondBolds = ArrayList<String>()

    private var thirdTexts = ArrayList<String>()
    private var thirdBolds = ArrayList<String>()


    /**
     * Image URLs per page, kept in the same order as the text lists.
     */
    private var topImages = ArrayList<String>()
    private var bottomImages = ArrayList<String>()

    /**
     * Copies of the image lists read back from their JSON form in preferences during parsing.
     */
    private var savedTopImages = ArrayList<String>()
    private var savedBottomImages = ArrayList<String>()
    /**
     * Hold length in milliseconds above which a release is treated as a long press rather than a
     * tap.
     */
    var touchThreshold: Long = 500

    /**
     * Shared by the skip and reverse views so both pause the story while touched and use the same
     * tap-versus-hold rule.
     */
    private val touchListener =
        View.OnTouchListener { _, event ->
            when (event.action) {
                // Returning false lets the view keep receiving the gesture, which it needs in
                // order to produce a click on release.
                MotionEvent.ACTION_DOWN -> {
                    // Pause the story while the finger is down
                    lastTouchTime = System.currentTimeMillis()

                    progressView!!.pause()

                    false // Return false to allow further event propagation
                }

                // Moving the finger changes nothing; the story stays paused until release.
                MotionEvent.ACTION_MOVE -> {
                    false
                }

                // Returning true consumes the release, so the view's click listener never runs.
                // For example, down at 1000 and up at 1700 gives 700 > 500, so the story only
                // resumes. Up at 1300 gives 300, false is returned, and the click skips or
                // reverses.
                MotionEvent.ACTION_UP -> {
                    // Resume; a long press consumes the event so no click follows
                    val currentTime = System.currentTimeMillis()
                    progressView!!.resume()
                    (touchThreshold < (currentTime - lastTouchTime))
                }

                else -> false // Return false for unhandled events
            }
        }

    /**
     * Returns true if Wi-Fi or mobile data reports a connection, and otherwise falls back to
     * whatever network is active. It uses the older NetworkInfo API, so a connection is reported
     * without checking that it actually reaches the internet.
     */
    private fun hasNetworkConnection(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Check Wi-Fi
        val wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected) {
            return true
        }

        // Check Mobile Data
        val mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected) {
            return true
        }

        // Check the active network
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * Pads the root layout by the system bar insets so text and images are not drawn under the
     * status or navigation bars.
     */
    private fun applyInsetPadding(
        v: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        // Apply padding based on system bar insets
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(
            systemBars.left, // Left inset
            systemBars.top, // Top inset
            systemBars.right, // Right inset
            systemBars.bottom, // Bottom inset
        )

        // The insets are returned unchanged rather than consumed, so child views still receive
        // them.
        return insets
    }

    /**
     * Binds the views, starts loading the story or warns when offline, and wires the tap areas.
     * The request is asynchronous, so the listener and click handlers set below are in place
     * before any response is handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtubescreen)

        val layout = findViewById<ConstraintLayout>(R.id.layout)
        ViewCompat.setOnApplyWindowInsetsListener(layout) { v, insets ->
            applyInsetPadding(v, insets)
        }

        firstTextView = findViewById(R.id.first_textview)
        secondTextView = findViewById(R.id.second_textview)
        thirdTextView = findViewById(R.id.third_textview)

        topImageView = findViewById(R.id.image1)
        progressBar = findViewById(R.id.progressBar)
        bottomImageView = findViewById(R.id.image2)

        progressView = findViewById(R.id.stories)

        // This bold style is only temporary, because rendering page 0 replaces the first view's
        // typeface with one of the Poppins fonts.
        firstTextView?.setTypeface(firstTextView?.typeface, Typeface.BOLD)

        // The story id passed by the caller; if it is missing, loadStories sends no request.
        val parentId = intent.getStringExtra("dietData")
        val title = getString(R.string.no_internet)
        val message = getString(R.string.no_internet_mesaage)

        // Offline, the dialog's OK button still calls loadStories. A request that then fails
        // reaches onFailure, which hides the progress bar and shows the error toast.
        if (hasNetworkConnection()) {
            loadStories(parentId)
        } else {
            try {
                val alertDialog = AlertDialog.Builder(this@StoriesActivity).create()
                alertDialog.setTitle(title)
                alertDialog.setMessage(message)
                alertDialog.setButton(
                    getString(R.string.ok),
                ) { dialog, which ->
                    loadStories(parentId)
                }
                alertDialog.show()
            } catch (e: Exception) {
                // A failure to build or show the dialog is only logged, leaving the screen with no
                // request and no stories.
                Log.d(
                    "Constants.TAG",
                    "Show Dialog: " + e.message,
                )
            }
        }

        // Must be registered before startStories runs in the callback, or the first page changes
        // would not reach onNext and onPrev.
        progressView?.setStoriesListener(this)

        // A missing tap view throws here and is silently ignored, leaving the story without tap
        // navigation.
        try {
            val reverse = findViewById<View>(R.id.reverse)
            reverse.setOnClickListener { v -> showPreviousStory(v) }
            // The touch listener runs before the click listener and can veto the click on a long
            // press.
            reverse.setOnTouchListener(touchListener)

            val skip = findViewById<View>(R.id.skip)
            skip.setOnClickListener { v -> showNextStory(v) }
            skip.setOnTouchListener(touchListener)
        } catch (e: Exception) {
        }
    }

    /**
     * Asks the progress view to step back; the resulting onPrev callback updates the content.
     */
    private fun showPreviousStory(v: View) {
        progressView?.reverse()
    }

    /**
     * Asks the progress view to jump forward; the resulting onNext callback updates the content.
     */
    private fun showNextStory(v: View) {
        progressView?.skip()
    }

    override fun onDestroy() {
        // The progress view is released before the activity finishes tearing down, so its timer
        // cannot call back into a destroyed screen.
        progressView!!.destroy()
        super.onDestroy()
    }

    override fun onComplete() {
        // Closes the screen once the last page's timer ends.
        onBackPressed()
    }

    /**
     * Advances to the next page and applies its text, images, fonts and sizes. Any exception,
     * including an index past the end of the lists, is swallowed and leaves the previous content
     * on screen.
     */
    override fun onNext() {
        try {
            // The pre-increment moves currentIndex before any lookup, so it has already advanced
            // even if a later lookup throws.
            firstTextView?.setText(firstTexts[++currentIndex])
            secondTextView?.setText(secondTexts[currentIndex])
            thirdTextView?.setText(thirdTexts[currentIndex])

            // The top view loads from bottomImages and the bottom view from topImages, the same
            // pairing the callback uses for page 0.
            topImageView?.let {
                Glide.with(this)
                    .load(bottomImages[currentIndex])
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .thumbnail(StoryImageDefaults.getInstance().thumbnailMultiplier)
                    .dontAnimate()
                    .into(it)
            }

            // load second image
            bottomImageView?.let {
                Glide.with(this)
                    .load(topImages[currentIndex])
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .thumbnail(StoryImageDefaults.getInstance().thumbnailMultiplier)
                    .dontAnimate()
                    .into(it)
            }

            // The language is read again on every page, from the preferences file named after the
            // package with "en" as the default. English uses 30 for bold text and 23 for regular
            // text, and any other language uses 28 and 20.
            if (getSharedPreferences(packageName, MODE_PRIVATE).getString("languageset", "en") == "en") {
                if (firstBolds[currentIndex] == "true") {
                    firstTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    firstTextView?.textSize = 30.00f
                } else {
                    firstTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    firstTextView?.textSize = 23.00f
                }
                if (secondBolds[currentIndex] == "true") {
                    secondTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    secondTextView?.textSize = 30.00f
                } else {
                    secondTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    secondTextView?.textSize = 23.00f
                }
                if (thirdBolds[currentIndex] == "true") {
                    thirdTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    thirdTextView?.textSize = 30.00f
                } else {
                    thirdTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    thirdTextView?.textSize = 23.00f
                }
            } else {
                if (firstBolds[currentIndex] == "true") {
                    firstTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    firstTextView?.textSize = 28.00f
                } else {
                    firstTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    firstTextView?.textSize = 20.00f
                }
                if (secondBolds[currentIndex] == "true") {
                    secondTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    secondTextView?.textSize = 28.00f
                } else {
                    secondTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    secondTextView?.textSize = 20.00f
                }
                if (thirdBolds[currentIndex] == "true") {
                    thirdTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    thirdTextView?.textSize = 28.00f
                } else {
                    thirdTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    thirdTextView?.textSize = 20.00f
                }
            }

            // The text color is fixed for every page and does not use the color parsed from the
            // response.
            firstTextView?.setTextColor(Color.parseColor("#364e5f"))
            thirdTextView?.setTextColor(Color.parseColor("#364e5f"))
            secondTextView?.setTextColor(Color.parseColor("#364e5f"))
        } catch (e: Exception) {
        }
    }

    /**
     * Steps back one page and re-renders it the same way onNext does, with exceptions likewise
     * swallowed.
     */
    override fun onPrev() {
        try {
            // On the first page there is nothing earlier, so the content and currentIndex stay as
            // they are.
            if (currentIndex - 1 < 0) return

            // The pre-decrement keeps currentIndex in step with the page the progress view now
            // shows.
            firstTextView?.setText(firstTexts[--currentIndex])
            secondTextView?.setText(secondTexts[currentIndex])
            thirdTextView?.setText(thirdTexts[currentIndex])

            topImageView?.let {
                Glide.with(this)
                    .load(bottomImages[currentIndex])
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .thumbnail(StoryImageDefaults.getInstance().thumbnailMultiplier)
                    .dontAnimate()
                    .into(it)
            }

            // load second image
            bottomImageView?.let {
                Glide.with(this)
                    .load(topImages[currentIndex])
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .thumbnail(StoryImageDefaults.getInstance().thumbnailMultiplier)
                    .dontAnimate()
                    .into(it)
            }

            // Same font and size rules as onNext, read again from the package-named preferences.
            if (getSharedPreferences(packageName, MODE_PRIVATE).getString("languageset", "en") == "en") {
                if (firstBolds[currentIndex] == "true") {
                    firstTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    firstTextView?.textSize = 30.00f
                } else {
                    firstTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    firstTextView?.textSize = 23.00f
                }
                if (secondBolds[currentIndex] == "true") {
                    secondTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    secondTextView?.textSize = 30.00f
                } else {
                    secondTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    secondTextView?.textSize = 23.00f
                }
                if (thirdBolds[currentIndex] == "true") {
                    thirdTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    thirdTextView?.textSize = 30.00f
                } else {
                    thirdTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    thirdTextView?.textSize = 23.00f
                }
            } else {
                if (firstBolds[currentIndex] == "true") {
                    firstTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    firstTextView?.textSize = 28.00f
                } else {
                    firstTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    firstTextView?.textSize = 20.00f
                }
                if (secondBolds[currentIndex] == "true") {
                    secondTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    secondTextView?.textSize = 28.00f
                } else {
                    secondTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    secondTextView?.textSize = 20.00f
                }
                if (thirdBolds[currentIndex] == "true") {
                    thirdTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_semibold,
                        ),
                    )
                    thirdTextView?.textSize = 28.00f
                } else {
                    thirdTextView?.setTypeface(
                        ResourcesCompat.getFont(
                            this,
                            R.font.poppins_regular,
                        ),
                    )
                    thirdTextView?.textSize = 20.00f
                }
            }

            firstTextView?.setTextColor(Color.parseColor("#364e5f"))
            thirdTextView?.setTextColor(Color.parseColor("#364e5f"))
            secondTextView?.setTextColor(Color.parseColor("#364e5f"))
        } catch (e: Exception) {
        }
    }

    /**
     * Inner class, so it writes straight into the activity's lists and views. The language it
     * receives is the one read when the request was made, and it uses that only for page 0.
     */
    inner class StoriesLoadCallback(
        private val prefs: SharedPreferences,
        private val activity: StoriesActivity,
        private val layout: View?,
        private val language: String?,
    ) : Callback<Base> {
        override fun onResponse(
            call: Call<Base>,
            response: Response<Base>,
        ) {
            // An unsuccessful response, or one without stories, adds nothing, and handling falls
            // through to the display code below.
            if (response.isSuccessful && response.body()?.getHome()?.getStories() != null) {
                var i = 0
                // Pages from every story are appended to one flat set of lists in response order,
                // and currentIndex walks across all of them. storiesCount is the number of pages
                // added so far, so with stories of 4 and 3 pages the lists hold 7 entries and the
                // count is 7.
                while (i < response.body()!!.getHome().getStories().size) {
                    val size = response.body()!!.getHome().getStories().get(i).getPages().size
                    for (j in 0 until size) {
                        // A fresh editor per page overwrites the same keys, so after parsing only
                        // the last page's background color, text color and count remain. With 7
                        // pages, "count" ends at 7 and "backgroundColor" holds page 7's value.
                        val editor = prefs.edit()
                        val topImageUrl = response.body()!!.getHome().getStories().get(i).getPages().get(j).getTopImageUrl()
                        topImages.add(topImageUrl)
                        val bottomImageUrl = response.body()!!.getHome().getStories().get(i).getPages().get(j).getBottomImageUrl()
                        bottomImages.add(bottomImageUrl)
                        val backgroundColor =
                            response.body()!!.getHome().getStories().get(i).getPages().get(j).getBackgroundColor()
                        textColor = response.body()!!.getHome().getStories().get(i).getPages().get(j).getTextColor()
                        Log.d("textColor1", textColor.toString())
                        editor.putString("backgroundColor", backgroundColor).apply()
                        editor.putString("textColor", textColor).apply()
                        // Updated per page, so it tracks the number of pages added; for example it
                        // reads 4 after the first story of 4 pages.
                        storiesCount = topImages.size
                        editor.putInt("count", topImages.size).apply()

                        // A page whose text list is null counts as having no texts, which adds
                        // blanks rather than throwing.
                        val length =
                            response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts()?.size ?: 0
                        // Every page adds one entry to each list. A page without texts shows three
                        // blank lines, and one with more than three shows its first three.
                        if (length == 0) {
                            firstTexts.add(" ")
                            secondTexts.add(" ")
                            thirdTexts.add(" ")
                            firstBolds.add(" ")
                            secondBolds.add(" ")
                            thirdBolds.add(" ")
                        }
                        if (length == 1) {
                            val text =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(0)
                                    .getText()
                            // The flag is converted to a string so the render code can compare it
                            // with "true".
                            val bold =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(0)
                                    .getBold().toString()
                            firstTexts.add(text)
                            secondTexts.add(" ")
                            thirdTexts.add(" ")
                            firstBolds.add(bold)
                            secondBolds.add(" ")
                            thirdBolds.add(" ")
                        }
                        if (length == 2) {
                            val text =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(0)
                                    .getText()
                            val text2 =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(
                                    1,
                                ).getText()
                            val bold =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(0)
                                    .getBold().toString()
                            val bold2 =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(
                                    1,
                                ).getBold().toString()
                            // A null text becomes a blank entry, which keeps the lists the same
                            // length.
                            firstTexts.add(text ?: " ")
                            secondTexts.add(text2 ?: " ")
                            thirdTexts.add(" ")
                            firstBolds.add(bold)
                            secondBolds.add(bold2)
                            thirdBolds.add(" ")
                        }
                        if (length >= 3) {
                            val text =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(0)
                                    .getText()
                            val text2 =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(
                                    1,
                                ).getText()
                            val text3 =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(
                                    2,
                                ).getText()
                            val bold =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(0)
                                    .getBold().toString()
                            val bold2 =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(
                                    1,
                                ).getBold().toString()
                            val bold3 =
                                response.body()!!.getHome().getStories().get(i).getPages().get(j).getTexts().get(
                                    2,
                                ).getBold().toString()
                            firstTexts.add(text ?: " ")
                            secondTexts.add(text2 ?: " ")
                            thirdTexts.add(text3 ?: " ")
                            firstBolds.add(bold)
                            secondBolds.add(bold2)
                            thirdBolds.add(bold3)
                            // The image lists are stored as JSON only while handling a page with
                            // three or more texts. Reading them straight back works because apply()
                            // updates the in-memory preferences at once, before the disk write
                            // finishes.
                            val gson = Gson()
                            // The JSON holds every URL collected so far, including pages from
                            // earlier stories, not just this page's.
                            editor.putString("bottomImages", gson.toJson(bottomImages)).apply()
                            editor.putString("topImages", gson.toJson(topImages)).apply()
                            val storedTopJson = prefs.getString("topImages", "")
                            val storedBottomJson = prefs.getString("bottomImages", "")
                            // TypeToken carries the generic list type, so Gson can decode the JSON
                            // into a list of strings.
                            val type = object : TypeToken<ArrayList<String>>() {}.type
                            savedTopImages = gson.fromJson(storedTopJson, type)
                            savedBottomImages = gson.fromJson(storedBottomJson, type)
                        }
                    }
                    i++
                }
            }
            // The progress bar is hidden first. An empty or unsuccessful response makes
            // firstTexts[0] throw before the stories start, and the catch shows the load error.
            try {
                // Hidden before any lookup that might throw, so a failed parse never leaves the
                // spinner running.
                progressBar?.visibility = View.GONE
                Log.d("textColor1", textColor.toString())
                firstTextView?.setTextColor(Color.parseColor("#364e5f"))
                thirdTextView?.setTextColor(Color.parseColor("#364e5f"))
                secondTextView?.setTextColor(Color.parseColor("#364e5f"))
                // Page 0 is shown directly here; after this, pages change only through onNext and
                // onPrev.
                firstTextView?.text = firstTexts[0]
                secondTextView?.text = secondTexts[0]
                thirdTextView?.text = thirdTexts[0]
                var i = 0
                while (i < bottomImages.size) {
                    if (topImageView != null) {
                        Glide.with(applicationContext)
                            .load(bottomImages[i])
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .thumbnail(StoryImageDefaults.getInstance().thumbnailMultiplier)
                            .dontAnimate()
                            .into(topImageView!!)
                    }
                    i++
                }
                var j = 0
                while (j < topImages.size) {
                    if (bottomImageView != null) {
                        Glide.with(applicationContext)
                            .load(bottomImages[j])
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .thumbnail(StoryImageDefaults.getInstance().thumbnailMultiplier)
                            .dontAnimate()
                            .into(bottomImageView!!)
                    }
                    j++
                }
                // Page 0's images are loaded last into each view. Glide replaces an earlier
                // request on the same target, so these are the images that stay on screen.
                if (topImageView != null) {
                    Glide.with(applicationContext)
                        .load(bottomImages[0])
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .thumbnail(StoryImageDefaults.getInstance().thumbnailMultiplier)
                        .dontAnimate()
                        .into(topImageView!!)
                }
                if (bottomImageView != null) {
                    Glide.with(applicationContext)
                        .load(topImages[0])
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .thumbnail(StoryImageDefaults.getInstance().thumbnailMultiplier)
                        .dontAnimate()
                        .into(bottomImageView!!)
                }

                // A missing color keeps the layout's own background. Color.parseColor throws on a
                // malformed value, and because this runs before setStoriesCount and startStories,
                // such a color stops the stories from starting.
                val backgroundColor = prefs.getString("backgroundColor", "")
                if (layout != null && !backgroundColor.isNullOrEmpty()) {
                    layout.setBackgroundColor(Color.parseColor(backgroundColor))
                }
                // With no pages the count stays null and this step is skipped, but firstTexts[0]
                // has already thrown before this point.
                val count = storiesCount
                if (count != null) {
                    progressView?.setStoriesCount(count)
                }

                // Each page's segment lasts 5000 ms before the progress view moves on.
                progressView?.setStoryDuration(5000L)

                // Starts the timer at the first segment, which matches currentIndex 0 and the
                // content rendered above.
                progressView?.startStories(0)

                // Applies the same font and size rules as onNext to page 0, using the language
                // captured when the request was made.
                if (language == "en") {
                    if (firstBolds[0] == "true") {
                        firstTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_semibold,
                            ),
                        )
                        firstTextView?.textSize = 30.00f
                    } else {
                        firstTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_regular,
                            ),
                        )
                        firstTextView?.textSize = 23.00f
                    }
                    if (secondBolds[0] == "true") {
                        secondTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_semibold,
                            ),
                        )
                        secondTextView?.textSize = 30.00f
                    } else {
                        secondTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_regular,
                            ),
                        )
                        secondTextView?.textSize = 23.00f
                    }
                    if (thirdBolds[0] == "true") {
                        thirdTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_semibold,
                            ),
                        )
                        thirdTextView?.textSize = 30.00f
                    } else {
                        thirdTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_regular,
                            ),
                        )
                        thirdTextView?.textSize = 23.00f
                    }
                } else {
                    // The non-English branch looks up the flags with currentIndex, which is still
                    // 0 when page 0 is first rendered.
                    if (firstBolds[currentIndex] == "true") {
                        firstTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_semibold,
                            ),
                        )
                        firstTextView?.textSize = 28.00f
                    } else {
                        firstTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_regular,
                            ),
                        )
                        firstTextView?.textSize = 20.00f
                    }
                    if (secondBolds[currentIndex] == "true") {
                        secondTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_semibold,
                            ),
                        )
                        secondTextView?.textSize = 28.00f
                    } else {
                        secondTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_regular,
                            ),
                        )
                        secondTextView?.textSize = 20.00f
                    }
                    if (thirdBolds[currentIndex] == "true") {
                        thirdTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_semibold,
                            ),
                        )
                        thirdTextView?.textSize = 28.00f
                    } else {
                        thirdTextView?.setTypeface(
                            ResourcesCompat.getFont(
                                applicationContext,
                                R.font.poppins_regular,
                            ),
                        )
                        thirdTextView?.textSize = 20.00f
                    }
                }
            } catch (e: Exception) {
                // Any error while rendering page 0, such as empty lists or a malformed color, ends
                // up here. The stories do not start.
                Toast.makeText(activity, R.string.failed_to_load_try_again, Toast.LENGTH_SHORT).show()
            }
        }

        override fun onFailure(
            call: Call<Base>,
            t: Throwable,
        ) {
            // A failed request hides the progress bar and shows the load error. No stories start.
            Log.d("TAG", t.message.toString())
            // Only the spinner is hidden; the text and image views keep whatever the layout shows.
            progressBar?.visibility = View.GONE
            Toast.makeText(activity, R.string.failed_to_load_try_again, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the spinner and sends the story request. The response is handled by
     * StoriesLoadCallback on completion.
     */
    private fun loadStories(parentId: String?) {
        progressBar?.visibility = View.VISIBLE
        // Parsed colors, the count and the image JSON go to this file, which is separate from the
        // package-named file that holds the language.
        val prefs = getSharedPreferences("prefs.xml", MODE_PRIVATE)
        val version =
            try {
                // The app's own version code is sent with the request; if the lookup throws, a
                // fixed string is sent instead.
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                pInfo.versionCode.toString()
            } catch (e: Exception) {
                e.printStackTrace()
                "241"
            }

        val installedFrom = packageName

        val language = getSharedPreferences(packageName, MODE_PRIVATE).getString("languageset", "en")
        // A null story id or a null Retrofit client leaves the call null. Nothing is then
        // enqueued, and the spinner stays visible with no error shown.
        val call = parentId?.let {
            val service =
                RetrofitHolder.getClient()
                    ?.create(StoriesService::class.java)
            service?.getStory(it, "story", installedFrom, language!!, version)
        }
        // enqueue runs the request in the background, and its callback is delivered to this
        // activity's views through StoriesLoadCallback.
        call?.enqueue(StoriesLoadCallback(prefs, this, findViewById(R.id.layout), language))
    }
}
