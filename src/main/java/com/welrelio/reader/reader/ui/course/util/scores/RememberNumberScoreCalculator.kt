package com.welrelio.reader.reader.ui.course.util.scores

/**
 * Ten points for each number remembered.
 */
object RememberNumberScoreCalculator {
    private const val POINTS_PER_ANSWER = 10

    fun getScore(points: Int): Int {
        return points.coerceAtLeast(0) * POINTS_PER_ANSWER
    }
}
