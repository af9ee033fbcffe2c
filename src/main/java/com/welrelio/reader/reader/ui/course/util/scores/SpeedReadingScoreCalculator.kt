package com.welrelio.reader.reader.ui.course.util.scores

/**
 * One point for every ten words per minute.
 */
object SpeedReadingScoreCalculator {
    private const val WPM_PER_POINT = 10

    fun getScore(wpm: Int): Int {
        return wpm.coerceAtLeast(0) / WPM_PER_POINT
    }
}
