package com.welrelio.reader.reader.ui.course.util.scores

/**
 * A faster table scores more: one point for each second under 100, none at 100 s or slower.
 */
object ShultScoreCalculator {
    private const val MAX_SECONDS = 100f

    fun getScore(seconds: Float): Int {
        return (MAX_SECONDS - seconds).coerceAtLeast(0f).toInt()
    }
}
