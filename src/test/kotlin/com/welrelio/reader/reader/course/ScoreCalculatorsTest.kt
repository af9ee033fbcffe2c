/*
 * Plain JVM tests of the score and rank-title calculators. The first test checks only ordering and
 * the zero floor, not exact points, so a formula can change and still pass as long as the better
 * result scores higher. The second test pins the rank thresholds and the percentage of progress
 * through each rank.
 */
package com.welrelio.reader.reader.course

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.course.util.scores.GreenDotScoreCalculator
import com.welrelio.reader.reader.ui.course.util.scores.RememberNumberScoreCalculator
import com.welrelio.reader.reader.ui.course.util.scores.ScoreTitleCalculator
import com.welrelio.reader.reader.ui.course.util.scores.ShultScoreCalculator
import com.welrelio.reader.reader.ui.course.util.scores.SightFieldScoreCalculator
import com.welrelio.reader.reader.ui.course.util.scores.SpeedReadingScoreCalculator
import com.welrelio.reader.reader.ui.course.util.scores.WordsFoundScoreCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScoreCalculatorsTest {

    @Test
    fun eachCalculatorRewardsTheBetterResultAndNeverGoesBelowZero() {
        // Schulte and sight field reward the smaller input; the other four calculators reward the
        // larger one.
        assertTrue(ShultScoreCalculator.getScore(20f) > ShultScoreCalculator.getScore(40f))
        assertEquals(0, ShultScoreCalculator.getScore(200f))
        assertTrue(RememberNumberScoreCalculator.getScore(5) > RememberNumberScoreCalculator.getScore(3))
        assertEquals(0, RememberNumberScoreCalculator.getScore(0))
        assertTrue(SightFieldScoreCalculator.getScore(0) > SightFieldScoreCalculator.getScore(3))
        assertEquals(0, SightFieldScoreCalculator.getScore(12))
        assertTrue(SpeedReadingScoreCalculator.getScore(400) > SpeedReadingScoreCalculator.getScore(200))
        assertEquals(0, SpeedReadingScoreCalculator.getScore(0))
        assertTrue(WordsFoundScoreCalculator.getScore(10) > WordsFoundScoreCalculator.getScore(5))
        assertEquals(0, WordsFoundScoreCalculator.getScore(0))
        assertTrue(GreenDotScoreCalculator.getScore(10) > GreenDotScoreCalculator.getScore(5))
        assertEquals(0, GreenDotScoreCalculator.getScore(0))
    }

    @Test
    fun rankTitlesRiseWithTheMaxScoreAndProgressRunsThroughEachRank() {
        // Both sides of a boundary are probed: 199 is still novice and 200 is beginner. At 5000
        // the title stays master.
        assertEquals(
                listOf(R.string.score_title_novice, R.string.score_title_novice, R.string.score_title_beginner,
                        R.string.score_title_reader, R.string.score_title_fast_reader, R.string.score_title_expert,
                        R.string.score_title_master, R.string.score_title_master),
                listOf(0, 199, 200, 400, 700, 1000, 1400, 5000).map { ScoreTitleCalculator.getTitle(it) })
        // Progress is the percentage through the current rank. 100 is halfway through novice's 0
        // to 200 span, 200 restarts at 0 in beginner, and 1400 in master gives 100.
        assertEquals(listOf(0, 50, 0, 100), listOf(0, 100, 200, 1400).map { ScoreTitleCalculator.getProgress(it) })
    }
}
