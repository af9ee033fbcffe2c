package com.welrelio.reader.reader.ui.course.util.scores

/**
 * Ten points for each minute spent on the dot.
 */
object GreenDotScoreCalculator {
    private const val POINTS_PER_MINUTE = 10

    fun getScore(minutes: Int): Int {
        return minutes.coerceAtLeast(0) * POINTS_PER_MINUTE
    }
}
