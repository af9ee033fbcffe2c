/*
 * Plays the line-of-sight training under Robolectric with real-time waits, since its rounds
 * advance on their own. nextRound waits until the progress bar moves past a given value or a
 * screen is started, which ends the run; targets reads the letters at the eight positions the
 * adapter holds, so one distinct text means all eight match. The tests check board settings, how
 * differing rounds are counted and saved, pausing through the organizer dialog, and the result
 * screen's accuracy.
 */
package com.welrelio.reader.reader.trainings

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.*
import com.github.mikephil.charting.charts.LineChart
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.LineOfSight
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.lineOfSight.*
import com.welrelio.reader.reader.ui.component.training.TrainingListActivity
import com.welrelio.reader.reader.util.Prefs
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LineOfSightTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun freshPrefs() { Prefs.instance = null }

    private fun progress(a: LineOfSightActivity) = a.findViewById<ProgressBar>(R.id.progressSeek).progress
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Fails unless the latest alert dialog is showing, so the caller's click lands on a live
     * dialog.
     */
    private fun organizer() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).also { assertTrue(it.isShowing) }

    private fun targets(a: LineOfSightActivity): Set<String> = a.adapter.run {
        listOf(first, second, third, fourth, fifth, sixth, seventh, eighth)
            .map { getView(it, null, a.findViewById<GridView>(R.id.gvLetters)).findViewById<TextView>(R.id.tvLetter).text.toString() }.toSet()
    }

    /**
     * Returns the started intent if one appears, null as soon as the progress differs from seen,
     * and throws after eight seconds of neither; each pass sleeps 30 ms and runs due main-looper
     * work.
     */
    private fun nextRound(a: LineOfSightActivity, seen: Int): Intent? {
        val deadline = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(a).nextStartedActivity?.let { return it }
            if (progress(a) != seen) return null
        }
        throw AssertionError("no round after $seen")
    }

    @Test
    fun fortyRoundsCountWhatTheUserSawAndTheResultShowsIt() {
        val settings = Robolectric.buildActivity(SightSettingsActivity::class.java).setup().get()
        // Picks the second entry for board size and for field type; the saved row below records
        // these as 63 and 8.
        settings.findViewById<View>(R.id.llBoardSize).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        settings.findViewById<View>(R.id.llFieldType).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val list = Robolectric.buildActivity(TrainingListActivity::class.java).setup().get()
        // With the info screen turned off, the list row opens the game directly.
        Prefs.getInstance(app).isShowInfoLineOfSight = false
        list.findViewById<ListView>(R.id.trainingMenu).performItemClick(null, 3, 3)
        val game = Robolectric.buildActivity(LineOfSightActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS)
        assertEquals(63, game.adapter.count)
        assertEquals(setOf(" • "), targets(game))

        nextRound(game, 0)
        // Marks made before the restart must not count: the saved counts below equal only the
        // rounds marked after it.
        repeat(3) { game.findViewById<View>(R.id.btnMistake).performClick() }
        game.onBackPressed()
        organizer().findViewById<View>(R.id.ivRestart).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS)

        var differing = 0
        var result: Intent? = null
        while (result == null) {
            result = nextRound(game, progress(game))
            // A round whose eight targets differ is marked twice yet counts once: saved mistakes
            // and founded both equal differing.
            if (result == null && targets(game).size > 1) {
                differing++
                repeat(2) { game.findViewById<View>(R.id.btnMistake).performClick() }
            }
        }
        assertEquals(40, progress(game))
        val saved = app.dbInstance.find(LineOfSight()).single() as LineOfSight
        assertEquals(listOf(63, 8, differing, differing), listOf(saved.tableSize, saved.fieldType, saved.countMistakes, saved.founded))
        val screen = Robolectric.buildActivity(SightResultActivity::class.java, result).setup().get()
        assertEquals("$differing", text(screen, R.id.tvMistakes))
        assertEquals("$differing", text(screen, R.id.tvBest))
        assertEquals(if (differing > 0) "100%" else "0%", text(screen, R.id.tvAccuracy))
        assertEquals(1, screen.findViewById<LineChart>(R.id.lchart).data.dataSets[0].entryCount)
    }

    @Test
    fun runPausedEarlyOrReturnedToContinuesOneRoundATick() {
        val controller = Robolectric.buildActivity(LineOfSightActivity::class.java, Intent(app, LineOfSightActivity::class.java)).setup()
        val game = controller.get()
        game.onBackPressed()
        organizer().findViewById<View>(R.id.ivContinue).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS)
        // With no settings chosen the board has 45 cells.
        assertEquals(45, game.adapter.count)
        nextRound(game, 0)
        // After 700 ms more the progress is still 1, so back and continue did not add a second
        // source of rounds.
        Thread.sleep(700)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, progress(game))
        // Pausing and resuming shows the organizer again; continuing from it moves on exactly one
        // round.
        controller.pause().resume()
        organizer().findViewById<View>(R.id.ivContinue).performClick()
        nextRound(game, 1)
        assertEquals(2, progress(game))
    }

    @Test
    fun accuracyIsTheSmallerCountOverTheLarger() {
        // Accuracy is the smaller count over the larger: 20 and 5 give 5/20 = 25% either way
        // round, 0 and 3 give 0%, 7 and 7 give 100%; each pass saves a new row first.
        for ((counts, accuracy) in listOf(20 to 5 to "25%", 5 to 20 to "25%", 0 to 3 to "0%", 7 to 7 to "100%")) {
            app.dbInstance.save(LineOfSight().apply { founded = counts.first; countMistakes = counts.second })
            val screen = Robolectric.buildActivity(SightResultActivity::class.java, Intent(app, SightResultActivity::class.java)).setup().get()
            assertEquals(accuracy, text(screen, R.id.tvAccuracy))
            assertEquals(if (counts.first == 0) View.GONE else View.VISIBLE, screen.findViewById<View>(R.id.ivBest).visibility)
        }
    }
}
