package com.welrelio.reader.reader.ui.course.util.scores

/**
 * Five points for each word (or number) found.
 */
object WordsFoundScoreCalculator {
    private const val POINTS_PER_WORD = 5

    fun getScore(found: Int): Int {
        return found.coerceAtLeast(0) * POINTS_PER_WORD
    }
}
