/*
 * Scrolls a ReadingRecyclerView down by itself for hands-free reading. A runnable on a Handler
 * scrolls by autoScrollOffset pixels and then posts itself again after autoScrollDelay
 * milliseconds, so the loop runs until its callbacks are removed. resumeOrPause switches the loop
 * on or off, and pause ends it; both keep autoScrollInProcess in line with whether the runnable is
 * queued.
 */
package com.welrelio.reader.reader.ui.reading.reading.helpers

import android.os.Handler
import android.util.Log

import com.welrelio.reader.reader.ui.reading.reading.interfaces.AutoReader
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView

class AutoScroller(val recyclerView: ReadingRecyclerView) : AutoReader {

    var autoScrollInProcess = false

    var autoScrollDelay = 50L

    var autoScrollOffset = 5

    val scrollHandler =
        Handler()

    val autoScrollRunnable: Runnable = object : Runnable {
        override fun run() {
            countAutoScrollSpeed()
            recyclerView.smoothScrollBy(0, autoScrollOffset)
            scrollHandler.postDelayed(this, autoScrollDelay)
        }
    }

    override fun isRunning() = autoScrollInProcess

    override fun resumeOrPause() {
        Log.d(
            "Recycler",
            "startOrPauseAutoScroll, autoScrollInProcess :: $autoScrollInProcess"
        )
        countAutoScrollSpeed()
        if (!autoScrollInProcess) {
            scrollHandler.postDelayed(autoScrollRunnable, autoScrollDelay)
        } else {
            scrollHandler.removeCallbacks(autoScrollRunnable)
        }
        autoScrollInProcess = !autoScrollInProcess
    }

    override fun pause() {
        scrollHandler.removeCallbacks(autoScrollRunnable)
        autoScrollInProcess = false
    }

    override fun stop() {
    }


    /**
     * The pixels per tick rise with reading speed and view height and fall with words per page,
     * and the rounded-up result is halved by integer division. For example, speed 200, 250 words
     * and height 1500 give ceil(0.8 × 5) = 4, so 2 px per tick.
     */
    fun countAutoScrollSpeed() {
        autoScrollOffset = Math.ceil(
            recyclerView.autoReadingSpeed.toDouble() / recyclerView.wordsPerPage.toDouble() * (recyclerView.height.toDouble() / 300.0)
        ).toInt() / 2
    }
}
