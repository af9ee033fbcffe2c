package com.welrelio.reader.reader.ui.course.util.scores

import androidx.annotation.StringRes
import com.welrelio.reader.reader.R

/**
 * Ranks by the best lesson score. A rank starts at its threshold and lasts until the next one.
 */
object ScoreTitleCalculator {
    private val THRESHOLDS = intArrayOf(0, 200, 400, 700, 1000, 1400)
    private val TITLES = intArrayOf(
            R.string.score_title_novice,
            R.string.score_title_beginner,
            R.string.score_title_reader,
            R.string.score_title_fast_reader,
            R.string.score_title_expert,
            R.string.score_title_master
    )

    @StringRes
    fun getTitle(maxScore: Int): Int {
        return TITLES[rankOf(maxScore)]
    }

    /**
     * The way through the current rank as 0..100; the top rank reads 100.
     */
    fun getProgress(maxScore: Int): Int {
        val rank = rankOf(maxScore)
        if (rank == THRESHOLDS.lastIndex) return 100
        val start = THRESHOLDS[rank]
        val end = THRESHOLDS[rank + 1]
        return (maxScore - start) * 100 / (end - start)
    }

    private fun rankOf(maxScore: Int): Int {
        return THRESHOLDS.indexOfLast { maxScore >= it }.coerceAtLeast(0)
    }
}
