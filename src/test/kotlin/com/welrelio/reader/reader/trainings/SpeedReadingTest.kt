/*
 * Robolectric tests of the speed-reading training. One test plays 15 rounds from the training list
 * and checks the saved averages, the finish screen and its chart. One checks how a single answer
 * moves the stored speed, and one compares the two word lists. The answer helper opens the answer
 * screen from an intent, clicks the button at the given index, runs 1.5 s of main-looper tasks and
 * requires the screen to close.
 */
package com.welrelio.reader.reader.trainings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.*
import com.github.mikephil.charting.charts.LineChart
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.local.fetchers.WordsFetcher
import com.welrelio.reader.reader.repositories.entities.Speed
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.speedReading.*
import com.welrelio.reader.reader.ui.component.training.TrainingListActivity
import com.welrelio.reader.reader.util.Prefs
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpeedReadingTest {

    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Answer buttons by pick index 0 to 5.
     */
    private val buttons = listOf(R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive, R.id.btnSix)

    @Before
    fun freshPrefs() { Prefs.instance = null }

    private fun answer(intent: Intent, pick: Int): RightAnswer {
        val screen = Robolectric.buildActivity(RightAnswer::class.java, intent).setup().get()
        screen.findViewById<View>(buttons[pick]).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS)
        assertTrue(screen.isFinishing)
        return screen
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun fifteenRightPicksRaiseTheSpeedAndTheFinishScreenShowsAverageBestAndChart() {
        app.dbInstance.save(Speed().apply { averageSpeed = 100; bestSpeed = 150 })
        val list = Robolectric.buildActivity(TrainingListActivity::class.java).setup().get()
        // Skips the info screen and starts the reading at speed 2000.
        Prefs.getInstance(app).isShowInfoSpeed = false
        Prefs.getInstance(app).speedReading = 2000
        list.findViewById<ListView>(R.id.trainingMenu).performItemClick(null, 4, 4)
        val controller = Robolectric.buildActivity(SpeedReadingActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        val reading = controller.get()

        var flashed = false
        // Each right pick adds 50, so after round r the speed shows 2000 + 50r: 2050 after round 1
        // and 2750 after round 15.
        for (round in 1..15) {
            if (round == 8) {
                // Back, then Continue: the round starts again and counts once
                reading.onBackPressed()
                org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivContinue).performClick()
            }
            // Polls in 20 ms steps, draining the main looper, until the reading screen starts the
            // answer screen; after 15 s of wall time next stays null and next!! throws.
            var next: Intent? = null
            val deadline = System.currentTimeMillis() + 15000
            while (next == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
                // Records whether any of the nine word fields ever showed text.
                flashed = flashed || listOf(R.id.tvOne, R.id.tvTwo, R.id.tvThree, R.id.tvFour, R.id.tvFive, R.id.tvSix,
                    R.id.tvSeven, R.id.tvEight, R.id.tvNine).any { text(reading, it).isNotEmpty() }
                next = shadowOf(reading).nextStartedActivity
            }
            // Stops the reading screen while the answer screen is in front and brings it back
            // after the answer.
            controller.pause().stop()
            // Picks the right word's index from the RIGHT_WORD extra.
            val screen = answer(next!!, next.getIntExtra("RIGHT_WORD", -1))
            assertEquals("${2000 + 50 * round}", text(screen, R.id.tvSpeedCount))
            controller.restart().resume()
        }
        assertTrue(flashed)

        val saved = app.dbInstance.find(Speed()).last() as Speed
        // The average is over the 15 speeds the rounds ran at, 2000 to 2700: 35250 / 15 = 2350.
        assertEquals((2000..2700 step 50).sum() / 15, saved.averageSpeed)
        assertEquals(2750, saved.bestSpeed)
        val finish = Robolectric.buildActivity(SpeedReadingFinishActivity::class.java, shadowOf(reading).nextStartedActivity).setup().get()
        assertEquals("${saved.averageSpeed}", text(finish, R.id.tvAverage))
        // 2350 beats the seeded average of 100, so it is also the best average.
        assertEquals("${saved.averageSpeed}", text(finish, R.id.tvBestAverage))
        assertEquals("2750", text(finish, R.id.tvMaxSpeed))
        assertEquals("2750", text(finish, R.id.tvBestScore))
        val points = finish.findViewById<LineChart>(R.id.lchart).data.dataSets[0]
        // One point per saved result: the seeded best of 150, then 2750.
        assertEquals(listOf(150f, 2750f), (0 until points.entryCount).map { points.getEntryForIndex(it).y })
        assertEquals(finish.getColor(R.color.orange), points.color)
    }

    @Test
    fun rightPickAddsFiftyWrongPickTakesFiftyButNotBelowHundred() {
        val prefs = Prefs.getInstance(app)
        val six = arrayListOf("a", "b", "c", "d", "e", "f")
        // Fresh prefs start at 100. A right pick gives 150 in green, a wrong one takes it back to
        // 100 in red, and a further wrong one at 100 stays at 100.
        val right = answer(RightAnswer.newIntent(app, six, 2), 2)
        assertEquals(150, prefs.speedReading)
        assertEquals(app.getColor(R.color.colorGreen), right.findViewById<TextView>(R.id.tvSpeedCount).currentTextColor)
        assertTrue(prefs.flagIsBackSpeed)
        val wrong = answer(RightAnswer.newIntent(app, six, 2), 0)
        assertEquals(100, prefs.speedReading)
        assertEquals(app.getColor(R.color.colorRed), wrong.findViewById<TextView>(R.id.tvSpeedCount).currentTextColor)
        answer(RightAnswer.newIntent(app, six, 5), 4)
        assertEquals(100, prefs.speedReading)
    }

    @Test
    fun speedWordsAndDoubleWordsAreKeptApart() {
        val words = WordsFetcher.getWords(app).map { it.word }
        val doubles = WordsFetcher.getDoubleWords(app).map { it.word }
        // Every double word must be 4 to 7 characters long; a null word throws.
        assertTrue(doubles.isNotEmpty() && doubles.all { it!!.length in 4..7 })
        assertNotEquals(words, doubles)
    }
}
