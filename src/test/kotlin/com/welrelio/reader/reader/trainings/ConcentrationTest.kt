/*
 * Robolectric tests of the concentration game: a grid of numbered cells in which the player taps
 * the cells matching the "Find:" label. The tests cover scoring, the new board once all five
 * targets are found, the round's timer, saving a ConcentrationTable row, the results screen, and
 * the organizer dialog that Back opens. GridView extension helpers locate target and non-target
 * cells from the adapter's item ids, scroll a cell into view and click it. Each tap then idles the
 * main looper so the click's effects show before the next assertion.
 */
package com.welrelio.reader.reader.trainings

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.ConcentrationTable
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.concentration.ConcentrationActivity
import com.welrelio.reader.reader.ui.component.concentration.ConcentrationResultActivity
import com.welrelio.reader.reader.ui.component.concentration.InfoConcentrationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConcentrationTest {

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * A GridView has child views only for visible cells, so a position is turned into a child
     * index by subtracting firstVisiblePosition.
     */
    private fun GridView.cell(position: Int): View = getChildAt(position - firstVisiblePosition)

    private fun GridView.tap(position: Int) {
        // A cell off screen is scrolled in first, and 20 ms of idling lets the grid lay it out so
        // cell() finds a child.
        if (position !in firstVisiblePosition..lastVisiblePosition) {
            setSelection(position)
            idle(20)
        }
        // Clicks the item with its adapter id, as a user's tap on the cell would.
        performItemClick(cell(position), position, adapter.getItemId(position))
        idle(10)
    }

    private fun GridView.targets(target: TextView) =
        (0 until adapter.count).filter { "Find: ${adapter.getItemId(it)}" == target.text.toString() }

    /**
     * All other positions, found by removing the targets from the full range.
     */
    private fun GridView.others(target: TextView) = (0 until adapter.count) - targets(target)

    @Test
    fun roundFromTrainingListSavesRowAndOpensResults() {
        val screen = Robolectric.buildActivity(ConcentrationActivity::class.java, 
            intentFromTrainingList(8, InfoConcentrationActivity::class.java, ConcentrationActivity::class.java)).setup().get()
        idle(500)
        assertEquals("Concentration", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        val grid = screen.findViewById<GridView>(R.id.gvNumbers)
        val target = screen.findViewById<TextView>(R.id.tvTarget)
        val scores = screen.findViewById<TextView>(R.id.tvScores)
        // Each board holds five target cells.
        assertEquals(5, grid.targets(target).size)

        val hit = grid.targets(target).first()
        grid.tap(hit)
        // A found target's cell turns green.
        assertEquals(ContextCompat.getColor(screen, R.color.colorGreen), (grid.cell(hit).background as ColorDrawable).color)
        grid.tap(grid.targets(target)[1])
        grid.tap(grid.others(target).first())
        // Two hits make 2, and the miss takes one away, leaving 1.
        assertEquals("Score: 1", scores.text.toString())

        // Two minutes of clock end the round: the row is saved and the results screen is started.
        idle(120_000)
        assertTrue(screen.isFinishing)
        val rows = (screen.applicationContext as App).dbInstance.find(ConcentrationTable()).map { it as ConcentrationTable }
        assertEquals(listOf(1), rows.map { it.scores })
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(ConcentrationResultActivity::class.java.name, next.component!!.className)
        val results = Robolectric.buildActivity(ConcentrationResultActivity::class.java, next).setup().get()
        assertEquals("1", results.findViewById<TextView>(R.id.tvScores).text.toString())
        assertEquals("1", results.findViewById<TextView>(R.id.tvBest).text.toString())
        // With only one saved round, that round is the best and the best mark shows.
        assertEquals(View.VISIBLE, results.findViewById<View>(R.id.ivBest).visibility)
        assertEquals(1, results.findViewById<LineChart>(R.id.lchart).data.dataSets[0].entryCount)
    }

    @Test
    fun scoringAndNewBoardOnceAllFiveFound() {
        // An empty intent opens the game directly, without the training list's extras.
        val screen = Robolectric.buildActivity(ConcentrationActivity::class.java, Intent()).setup().get()
        idle(500)
        val grid = screen.findViewById<GridView>(R.id.gvNumbers)
        val target = screen.findViewById<TextView>(R.id.tvTarget)
        val scores = screen.findViewById<TextView>(R.id.tvScores)
        assertEquals(32, grid.adapter.count)
        // Every non-target cell has an odd id.
        assertTrue(grid.others(target).all { grid.adapter.getItemId(it) % 2 == 1L })

        grid.tap(grid.others(target).first())
        // A miss at score 0 leaves it at 0.
        assertEquals("Score: 0", scores.text.toString())
        val targets = grid.targets(target)
        grid.tap(targets[0])
        // Tapping the same target twice counts once.
        grid.tap(targets[0])
        assertEquals("Score: 1", scores.text.toString())
        val board = grid.adapter
        targets.drop(1).forEach { grid.tap(it) }
        assertEquals("Score: 5", scores.text.toString())
        // Finding all five targets installs a new adapter, which is a fresh board.
        assertNotSame(board, grid.adapter)
        assertEquals(5, grid.targets(target).size)
    }

    @Test
    fun backPausesTheRoundAndTheOrganizerShowsHelpAndRestarts() {
        val screen = Robolectric.buildActivity(ConcentrationActivity::class.java, Intent()).setup().get()
        idle(500)
        val grid = screen.findViewById<GridView>(R.id.gvNumbers)
        val target = screen.findViewById<TextView>(R.id.tvTarget)
        val progress = screen.findViewById<ProgressBar>(R.id.progressBar)
        grid.tap(grid.targets(target).first())
        idle(3_000)
        val played = progress.progress
        // At least 2 of progress after the first tap and 3 s of clock shows that the round's timer
        // is running.
        assertTrue(played >= 2)

        screen.onBackPressed()
        val organizer = ShadowDialog.getLatestDialog()
        idle(5_000)
        // With the organizer open, 5 s of clock must not move the progress.
        assertEquals(played, progress.progress)
        organizer.findViewById<View>(R.id.ivHelp).performClick()
        assertEquals(screen.getString(R.string.concentration_description),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        screen.onBackPressed()
        // The second Back closes the help, and the newest dialog is the same organizer dialog
        // again, not a new one.
        assertSame(organizer, ShadowDialog.getLatestDialog())
        organizer.findViewById<View>(R.id.ivRestart).performClick()
        // Restart clears the progress and the score and deals a new board with five targets.
        assertEquals(0, progress.progress)
        assertEquals("Score: 0", screen.findViewById<TextView>(R.id.tvScores).text.toString())
        assertEquals(5, grid.targets(target).size)
    }
}
