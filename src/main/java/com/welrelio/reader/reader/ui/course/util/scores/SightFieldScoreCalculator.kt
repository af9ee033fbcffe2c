package com.welrelio.reader.reader.ui.course.util.scores

/**
 * 100 points for a run without mistakes, ten fewer for each mistake, none from ten mistakes on.
 */
object SightFieldScoreCalculator {
    private const val MAX_SCORE = 100
    private const val PENALTY_PER_MISTAKE = 10

    fun getScore(mistakes: Int): Int {
        return (MAX_SCORE - mistakes.coerceAtLeast(0) * PENALTY_PER_MISTAKE).coerceAtLeast(0)
    }
}
