/*
 * Drives the even-number training under Robolectric, from launching it through the training list
 * to its saved score, results screen and timer. intentFromTrainingList opens home, taps Trainings,
 * picks a row, checks which info screen opens and returns the intent its start button sends; other
 * test classes in this package reuse it. The GridView helpers map adapter positions to on-screen
 * children, tap cells and sort positions by the parity of each item id. One test ends a round
 * early by setting a private counter through reflection.
 */
package com.welrelio.reader.reader.trainings

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.reading.TestBooks
import com.welrelio.reader.reader.repositories.entities.EvenNumbers
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.MainActivity
import com.welrelio.reader.reader.ui.component.evenNumbers.EvenNumbersActivity
import com.welrelio.reader.reader.ui.component.evenNumbers.EvenNumbersResultsActivity
import com.welrelio.reader.reader.ui.component.evenNumbers.InfoEvenNumbersActivity
import com.welrelio.reader.reader.ui.component.training.TrainingListActivity
import com.welrelio.reader.reader.util.Prefs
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

/** Home → Trainings → [row] → its info screen [info] → start: the intent the app sends to [exercise]. */
internal fun <T : Activity> intentFromTrainingList(row: Int, info: Class<T>, exercise: Class<out Activity>): Intent {
    // Clears the shared Prefs instance first, so settings held in it by an earlier test do not
    // steer the screens opened below.
    Prefs.instance = null
    val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    home.findViewById<View>(R.id.btnTraining).performClick()
    // Runs the main-looper work due in the next 400 ms, so whatever the click posted has happened
    // before the started intent is read.
    ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
    val list = Robolectric.buildActivity(TrainingListActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    list.findViewById<ListView>(R.id.trainingMenu).performItemClick(null, row, row.toLong())
    val toInfo = shadowOf(list).nextStartedActivity
    assertEquals(info.name, toInfo.component!!.className)
    val infoScreen = Robolectric.buildActivity(info, toInfo).setup().get()
    infoScreen.findViewById<View>(R.id.btnStart).performClick()
    return shadowOf(infoScreen).nextStartedActivity.also { assertEquals(exercise.name, it.component!!.className) }
}

@RunWith(RobolectricTestRunner::class)
class EvenNumbersTest {

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * getChildAt counts only the children on screen, so the adapter position is shifted by the
     * first visible one: position 12 with position 8 first on screen is child 4.
     */
    private fun GridView.cell(position: Int): View = getChildAt(position - firstVisiblePosition)

    private fun GridView.tap(position: Int) {
        // Goes through the grid's item-click path with the cell's view and id, then idles briefly
        // so UI changes posted by the click are applied before the caller checks them.
        performItemClick(cell(position), position, adapter.getItemId(position))
        idle(10)
    }

    /**
     * Positions are sorted by the parity of adapter.getItemId, so an id of 14 lands in evens and
     * 15 in odds; both lists read the current adapter and must be read again once the board
     * changes.
     */
    private fun GridView.evens() = (0 until adapter.count).filter { adapter.getItemId(it) % 2 == 0L }
    private fun GridView.odds() = (0 until adapter.count).filter { adapter.getItemId(it) % 2 != 0L }

    @Test
    fun roundFromTrainingListSavesScoreAndShowsResults() {
        val intent = intentFromTrainingList(6, InfoEvenNumbersActivity::class.java, EvenNumbersActivity::class.java)
        val screen = Robolectric.buildActivity(EvenNumbersActivity::class.java, intent).setup().get()
        idle(500)
        val grid = screen.findViewById<GridView>(R.id.gvNumbers)
        val scores = screen.findViewById<TextView>(R.id.tvScores)
        assertEquals(40, grid.adapter.count)
        assertEquals(6, grid.evens().size)

        val hit = grid.evens().first()
        grid.tap(hit)
        assertEquals(ContextCompat.getColor(screen, R.color.colorGreen), (grid.cell(hit).background as ColorDrawable).color)
        grid.tap(grid.evens()[1])
        grid.tap(grid.odds().first())
        // Two even taps give 2 and the odd tap takes one back, leaving 1.
        assertEquals("Score: 1", scores.text.toString())

        // getDeclaredField finds only fields declared on EvenNumbersActivity itself, and
        // isAccessible opens the private field so setInt can jump the progress counter ahead.
        EvenNumbersActivity::class.java.getDeclaredField("progressCount").apply { isAccessible = true }.setInt(screen, 119)
        idle(500)
        // Waits in wall-clock time for at most ten seconds, so a round that never ends fails the
        // assertion below instead of hanging the run.
        val deadline = System.currentTimeMillis() + 10_000
        while (!screen.isFinishing && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(screen.isFinishing)

        // Exactly one saved row with score 1 shows the round is stored once, with the score the
        // screen showed.
        val rows = (screen.applicationContext as App).dbInstance.find(EvenNumbers()).map { it as EvenNumbers }
        assertEquals(listOf(1), rows.map { it.scores })
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(EvenNumbersResultsActivity::class.java.name, next.component!!.className)
        val results = Robolectric.buildActivity(EvenNumbersResultsActivity::class.java, next).setup().get()
        assertEquals("Score: 1", results.findViewById<TextView>(R.id.tvScore).text.toString())
        assertEquals("Best: 1", results.findViewById<TextView>(R.id.tvBest).text.toString())
        // No text view may read just Score or Best, so each label must carry its value in the same
        // text.
        assertEquals(emptyList<String>(), TestBooks.texts(results.window.decorView, View.NO_ID).filter { it == "Score" || it == "Best" })
        assertEquals(1, results.findViewById<LineChart>(R.id.lchart).data.dataSets[0].entryCount)
        shadowOf(results).clickMenuItem(R.id.action_info)
        assertEquals(results.getString(R.string.even_numbers_description),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun scoringNewBoardAfterSixAndRestartForgetsFoundCells() {
        val screen = Robolectric.buildActivity(EvenNumbersActivity::class.java, Intent()).setup().get()
        idle(500)
        val grid = screen.findViewById<GridView>(R.id.gvNumbers)
        val scores = screen.findViewById<TextView>(R.id.tvScores)

        // An odd tap at score 0 leaves the score at 0 rather than going negative.
        grid.tap(grid.odds().first())
        assertEquals("Score: 0", scores.text.toString())
        val evens = grid.evens()
        grid.tap(evens[0])
        // A second tap on an already found even cell adds nothing.
        grid.tap(evens[0])
        assertEquals("Score: 1", scores.text.toString())
        val board = grid.adapter
        evens.drop(1).forEach { grid.tap(it) }
        assertEquals("Score: 6", scores.text.toString())
        // Finding the sixth even gives the grid a new adapter, that is, a new board.
        assertNotSame(board, grid.adapter)

        // One even on the new board is found before the refresh, so the checks below can show the
        // refresh forgets it.
        grid.tap(grid.evens()[0])
        shadowOf(screen).clickMenuItem(R.id.action_refresh)
        idle(10)
        assertEquals("Score: 0", scores.text.toString())
        val restarted = grid.adapter
        val again = grid.evens()
        again.dropLast(1).forEach { grid.tap(it) }
        // Still the same board after all but one of the new evens: had the pre-refresh find been
        // kept, the sixth find would already have replaced it.
        assertSame(restarted, grid.adapter)
        grid.tap(again.last())
        assertEquals("Score: 6", scores.text.toString())
    }

    @Test
    fun quickRefreshesAndAnEarlyLeaveStartNoExtraTimer() {
        val running = Robolectric.buildActivity(EvenNumbersActivity::class.java, Intent()).setup()
        val screen = running.get()
        idle(500)
        // Refreshes twice, half a second apart, then lets both idled looper time and real time
        // pass before the bar is read.
        shadowOf(screen).clickMenuItem(R.id.action_refresh)
        idle(500)
        shadowOf(screen).clickMenuItem(R.id.action_refresh)
        idle(1000)
        Thread.sleep(2500)
        // one timer ticking, not two
        assertTrue(screen.findViewById<ProgressBar>(R.id.progressBar).progress <= 4)
        running.pause().stop().destroy()

        // a screen left in its first second starts none
        val left = Robolectric.buildActivity(EvenNumbersActivity::class.java, Intent()).setup()
        // Idling and sleeping after the destroy gives anything scheduled during setup time to move
        // the bar, which must still read 0.
        left.pause().stop().destroy()
        idle(1500)
        Thread.sleep(1500)
        assertEquals(0, left.get().findViewById<ProgressBar>(R.id.progressBar).progress)
    }
}
