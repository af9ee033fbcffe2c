/*
 * Covers the pairs-of-words training in the same way as the even-number tests, with pairs whose
 * two words differ as the targets. Tapping clicks the cell view itself, and the pair helpers sort
 * positions by comparing first and second of each WordItemPair in the current adapter. The tests
 * check a round launched from the training list with its saved score and results screen, and how
 * scoring, a completed grid and a refresh change the board.
 */
package com.welrelio.reader.reader.trainings

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.reading.TestBooks
import com.welrelio.reader.reader.repositories.dto.WordItemPair
import com.welrelio.reader.reader.repositories.entities.WordPairs
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.pairsOfWords.InfoPairsOfWordsActivity
import com.welrelio.reader.reader.ui.component.pairsOfWords.PairsOfWordsActivity
import com.welrelio.reader.reader.ui.component.pairsOfWords.PairsOfWordsResultsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PairsOfWordsTest {

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * getChildAt counts only the children on screen, so the adapter position is shifted by the
     * first visible one.
     */
    private fun GridView.cell(position: Int): View = getChildAt(position - firstVisiblePosition)

    private fun GridView.tap(position: Int) {
        // Clicks the cell view itself rather than using the grid's item-click path, then idles so
        // the posted UI updates apply.
        cell(position).performClick()
        idle(10)
    }

    private fun GridView.pair(position: Int) = adapter.getItem(position) as WordItemPair
    /**
     * Both lists read the current adapter, so they must be rebuilt after the grid is replaced.
     */
    private fun GridView.unequal() = (0 until adapter.count).filter { pair(it).first != pair(it).second }
    private fun GridView.equal() = (0 until adapter.count).filter { pair(it).first == pair(it).second }

    @Test
    fun roundFromTrainingListSavesScoreAndShowsResults() {
        val intent = intentFromTrainingList(5, InfoPairsOfWordsActivity::class.java, PairsOfWordsActivity::class.java)
        val screen = Robolectric.buildActivity(PairsOfWordsActivity::class.java, intent).setup().get()
        idle(500)
        val grid = screen.findViewById<GridView>(R.id.gvWords)
        val scores = screen.findViewById<TextView>(R.id.tvScores)
        assertEquals(18, grid.adapter.count)
        assertEquals(5, grid.unequal().size)

        val hit = grid.unequal().first()
        grid.tap(hit)
        assertEquals(ContextCompat.getColor(screen, R.color.colorGreen), (grid.cell(hit).background as ColorDrawable).color)
        grid.tap(grid.unequal()[1])
        grid.tap(grid.equal().first())
        // Two unequal taps give 2 and the equal tap takes one back, leaving 1.
        assertEquals("Score: 1", scores.text.toString())

        // isAccessible opens the private field so setInt can jump the progress counter ahead; the
        // name must match a field declared on PairsOfWordsActivity.
        PairsOfWordsActivity::class.java.getDeclaredField("progressCount").apply { isAccessible = true }.setInt(screen, 119)
        idle(500)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls wall-clock time for up to ten seconds, so a round that never finishes fails below
        // instead of hanging.
        while (!screen.isFinishing && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(screen.isFinishing)

        val rows = (screen.applicationContext as App).dbInstance.find(WordPairs()).map { it as WordPairs }
        assertEquals(listOf(1), rows.map { it.scores })
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(PairsOfWordsResultsActivity::class.java.name, next.component!!.className)
        val results = Robolectric.buildActivity(PairsOfWordsResultsActivity::class.java, next).setup().get()
        assertEquals("Score: 1", results.findViewById<TextView>(R.id.tvScore).text.toString())
        assertEquals("Best: 1", results.findViewById<TextView>(R.id.tvBest).text.toString())
        // No text view may read just Score or Best: each value must sit in the same text as its
        // label.
        assertEquals(emptyList<String>(), TestBooks.texts(results.window.decorView, View.NO_ID).filter { it == "Score" || it == "Best" })
        assertEquals(1, results.findViewById<LineChart>(R.id.lchart).data.dataSets[0].entryCount)
    }

    @Test
    fun scoringNewGridAfterFiveAndRestartForgetsFoundPairs() {
        val screen = Robolectric.buildActivity(PairsOfWordsActivity::class.java, Intent()).setup().get()
        idle(500)
        val grid = screen.findViewById<GridView>(R.id.gvWords)
        val scores = screen.findViewById<TextView>(R.id.tvScores)

        // An equal pair tapped at score 0 leaves the score at 0.
        grid.tap(grid.equal().first())
        assertEquals("Score: 0", scores.text.toString())
        val unequal = grid.unequal()
        grid.tap(unequal[0])
        // Tapping an already found pair again adds nothing.
        grid.tap(unequal[0])
        assertEquals("Score: 1", scores.text.toString())
        val board = grid.adapter
        unequal.drop(1).forEach { grid.tap(it) }
        assertEquals("Score: 5", scores.text.toString())
        // Finding the fifth unequal pair replaces the adapter with a new grid.
        assertNotSame(board, grid.adapter)

        grid.tap(grid.unequal()[0])
        shadowOf(screen).clickMenuItem(R.id.action_refresh)
        idle(10)
        assertEquals("Score: 0", scores.text.toString())
        val restarted = grid.adapter
        val again = grid.unequal()
        again.dropLast(1).forEach { grid.tap(it) }
        // Still the same grid after four of the five new pairs: had the pre-refresh find been
        // kept, the grid would already have been replaced.
        assertSame(restarted, grid.adapter)
        grid.tap(again.last())
        assertEquals("Score: 5", scores.text.toString())
    }
}
