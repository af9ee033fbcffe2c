/*
 * Turns scroll positions into a words-per-minute estimate. init supplies the page height, the
 * words per page and a listener. onScrollPositionChange takes at most one sample every two seconds
 * and notifies the listener after it. getAvgSpeed averages the kept samples.
 */
package com.welrelio.reader.reader.ui.reading.reading.helpers

import java.util.Stack

class SpeedCalculator {
    var lastTimeStamp: Long = 0
    var lastScrollPosition = 0
    var wordsPerPage = 0
    var pageHeight = 0
    var scrolledInTimeInterval = 0
    var readingSpeed = 0
    private val timeInterval = 2000L
    var onReadingSpeedChangeListener: (() -> Unit)? = null

    val speedStack = Stack<Int>()

    fun init(wordsPerPage: Int, pageHeight: Int, onReadingSpeedChangeListener: (() -> Unit)?) {
        this.wordsPerPage = wordsPerPage
        this.pageHeight = pageHeight
        this.onReadingSpeedChangeListener = onReadingSpeedChangeListener
    }

    fun onScrollPositionChange(scrollPosition: Int) {
        // A zero last position is treated as unset, so the first call measures from its own
        // position.
        if (lastScrollPosition == 0) {
            lastScrollPosition = scrollPosition
        }
        scrolledInTimeInterval = scrollPosition - lastScrollPosition
        if (System.currentTimeMillis() - lastTimeStamp < timeInterval) {
            return
        }
        lastScrollPosition = scrollPosition
        lastTimeStamp = System.currentTimeMillis()
        // Scrolling back sets the speed to zero instead of a negative value and stores no sample.
        if (scrolledInTimeInterval < 0) {
            scrolledInTimeInterval = 0
            readingSpeed = 0
            onReadingSpeedChangeListener?.let { it() }
            return
        }
        // Example: 500 px scrolled on a 1000 px page of 300 words gives 50 percent, 150 words,
        // times 30 intervals per minute, 4500 words per minute.
        val scrolledPercent = (scrolledInTimeInterval * 100) / pageHeight
        val effectiveRate = (scrolledPercent * wordsPerPage) / 100
        //SpeedReading calculation
        val speedRate = 60_000 / timeInterval
        readingSpeed = (effectiveRate * speedRate).toInt()
        scrolledInTimeInterval = 0
        //Saving speed rate for average reading speed calculation
        speedStack.push(readingSpeed)
        // Keeps at most 30 samples, one per interval in a minute, dropping the oldest so the
        // average covers about the last minute.
        if (speedStack.size > 60000 / timeInterval) {
            speedStack.removeAt(0)
        }
        onReadingSpeedChangeListener?.let { it() }
    }

    /**
     * Integer mean of the kept samples, and 0 when there are none.
     */
    fun getAvgSpeed(): Int {
        var numerator = 0
        speedStack.forEach {
            numerator += it
        }
        val denominator = speedStack.size
        return if (denominator != 0) {
            (numerator / denominator)
        } else {
            0
        }
    }

}
