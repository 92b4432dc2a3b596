// Stand-in for the StoriesProgressView library (jp.shts.android.storiesprogressview), which no
// registry serves: one bar per story, filled over the story duration on the main looper.
package jp.shts.android.storiesprogressview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar

class StoriesProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    interface StoriesListener {
        fun onNext()
        fun onPrev()
        fun onComplete()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val bars = ArrayList<ProgressBar>()
    private var listener: StoriesListener? = null
    private var duration = 2000L
    private var current = -1
    private var elapsedBefore = 0L
    private var startedAt = 0L
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            val elapsed = elapsedBefore + SystemClock.uptimeMillis() - startedAt
            if (elapsed >= duration) {
                finishCurrent()
            } else {
                bars[current].progress = (elapsed * MAX / duration).toInt()
                handler.postDelayed(this, FRAME_MS)
            }
        }
    }

    fun setStoriesListener(listener: StoriesListener?) {
        this.listener = listener
    }

    fun setStoriesCount(count: Int) {
        removeAllViews()
        bars.clear()
        repeat(count) {
            val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            bar.max = MAX
            bars.add(bar)
            addView(bar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(4, 0, 4, 0) })
        }
    }

    fun setStoryDuration(duration: Long) {
        this.duration = duration
    }

    fun startStories(from: Int) {
        for (i in bars.indices) bars[i].progress = if (i < from) MAX else 0
        if (from in bars.indices) play(from)
    }

    /** Ends the running story at once. */
    fun skip() {
        if (current in bars.indices) finishCurrent()
    }

    /** Steps back one story (onPrev) and plays it from its start; on the first, restarts it. */
    fun reverse() {
        if (current !in bars.indices) return
        bars[current].progress = 0
        if (current > 0) {
            play(current - 1)
            listener?.onPrev()
        } else {
            play(current)
        }
    }

    fun pause() {
        if (!running) return
        running = false
        handler.removeCallbacks(tick)
        elapsedBefore += SystemClock.uptimeMillis() - startedAt
    }

    fun resume() {
        if (running || current !in bars.indices || elapsedBefore >= duration) return
        running = true
        startedAt = SystemClock.uptimeMillis()
        handler.post(tick)
    }

    fun destroy() {
        running = false
        handler.removeCallbacks(tick)
        listener = null
    }

    private fun play(index: Int) {
        handler.removeCallbacks(tick)
        current = index
        elapsedBefore = 0
        bars[index].progress = 0
        running = true
        startedAt = SystemClock.uptimeMillis()
        handler.post(tick)
    }

    private fun finishCurrent() {
        bars[current].progress = MAX
        if (current < bars.size - 1) {
            play(current + 1)
            listener?.onNext()
        } else {
            running = false
            elapsedBefore = duration
            handler.removeCallbacks(tick)
            listener?.onComplete()
        }
    }

    private companion object {
        const val MAX = 1000
        const val FRAME_MS = 50L
    }
}
