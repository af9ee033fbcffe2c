/*
 * Plays the remember-number training under Robolectric: each round shows a number across up to
 * nine slots, and the answer is typed on the keypad. shown waits for a round's number, reads it
 * from the visible slots and waits again, so callers use it once per round, in order. The tests
 * check the score, the saved row and the results screen after sixteen rounds, and how runs of
 * right and wrong answers change how many slots are shown.
 */
package com.welrelio.reader.reader.trainings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.*
import com.github.mikephil.charting.charts.LineChart
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.RememberNumber
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.rememberNumber.*
import com.welrelio.reader.reader.ui.component.training.TrainingListActivity
import com.welrelio.reader.reader.util.Prefs
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RememberNumberTest {

    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Slots and keys are listed in order, so slots[i] is the i-th digit place and keys[d] types
     * digit d.
     */
    private val slots = listOf(R.id.edtOne, R.id.edtTwo, R.id.edtThree, R.id.edtFour, R.id.edtFive,
        R.id.edtSix, R.id.edtSeven, R.id.edtEight, R.id.edtNine)
    private val keys = listOf(R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
        R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine)

    @Before
    fun freshPrefs() { Prefs.instance = null }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    private fun slot(a: RememberNumberActivity, i: Int) = a.findViewById<TextView>(slots[i])
    private fun visible(a: RememberNumberActivity) = slots.indices.filter { slot(a, it).visibility == View.VISIBLE }
    private fun type(a: RememberNumberActivity, digits: String) = digits.forEach { a.findViewById<View>(keys[it - '0']).performClick() }
    /**
     * Shifts every digit up by one and wraps 9 to 0, so "4589" becomes "5690": same length, never
     * equal.
     */
    private fun wrong(number: String) = number.map { '0' + (it - '0' + 1) % 10 }.joinToString("")

    private fun shown(a: RememberNumberActivity, round: Int): String {
        // The first round waits longer before the number is read.
        idle(if (round == 0) 2500 else 1500)
        idle(1300)
        val number = visible(a).joinToString("") { slot(a, it).text }
        idle(500)
        return number
    }

    @Test
    fun sixteenAnswersAreScoredSavedAndShownWithBestAndChart() {
        app.dbInstance.save(RememberNumber().apply { rightCount = 3 })
        val list = Robolectric.buildActivity(TrainingListActivity::class.java).setup().get()
        Prefs.getInstance(app).isShowInfoRemember = false
        list.findViewById<ListView>(R.id.trainingMenu).performItemClick(null, 2, 2)
        val controller = Robolectric.buildActivity(RememberNumberActivity::class.java, shadowOf(list).nextStartedActivity).setup()
        val game = controller.get()

        var score = 0
        var longest = 0
        for (round in 0 until 16) {
            val number = shown(game, round)
            longest = maxOf(longest, number.length)
            // Four digits first; three right rounds raise round 3 to five, and the wrong rounds 3
            // and 4 bring round 5 back to four.
            mapOf(0 to 4, 3 to 5, 4 to 5, 5 to 4)[round]?.let { assertEquals(it, number.length) }
            val answer = if (round == 3 || round == 4) wrong(number) else number
            if (round == 0) {
                // A digit typed and then erased with the back key must not count against round 0's
                // answer.
                type(game, wrong(number).take(1))
                game.findViewById<View>(R.id.btnBack).performClick()
            }
            type(game, answer)
            // A right answer adds its length and a wrong one subtracts it, floored at 0: score 2
            // after a wrong five-digit answer becomes 0.
            score = if (answer == number) score + number.length else maxOf(0, score - number.length)
            // The last answer ends the session, so the per-round checks are skipped and the saved
            // row and results are checked instead.
            if (round == 15) break
            assertEquals(if (answer == number) R.drawable.right_rec else R.drawable.wrong_rec,
                shadowOf(slot(game, 0).background).createdFromResId)
            assertEquals("Score: $score", game.findViewById<TextView>(R.id.tvScores).text.toString())
        }

        val saved = app.dbInstance.find(RememberNumber()).last() as RememberNumber
        assertEquals(score, saved.rightCount)
        assertEquals(longest, saved.maxVisible)
        val results = Robolectric.buildActivity(RememberNumberResultsActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        assertEquals("$score", results.findViewById<TextView>(R.id.tvMistakes).text.toString())
        assertEquals("$score", results.findViewById<TextView>(R.id.tvBest).text.toString())
        assertEquals(View.VISIBLE, results.findViewById<View>(R.id.ivBest).visibility)
        val points = results.findViewById<LineChart>(R.id.lchart).data.dataSets[0]
        // The row seeded with 3 before the run is the first chart point and this session's score
        // the second.
        assertEquals(listOf(3f, score.toFloat()), (0 until points.entryCount).map { points.getEntryForIndex(it).y })
        // the next session starts again at four digits
        controller.pause().stop().destroy()
        assertEquals(4, Prefs.getInstance(app).countVisible)
    }

    @Test
    fun threeRightRoundsAddASlotAndTwoWrongTakeOneAcrossSlotEight() {
        Prefs.getInstance(app).countVisible = 9
        val game = Robolectric.buildActivity(RememberNumberActivity::class.java, Intent(app, RememberNumberActivity::class.java)).setup().get()
        // Rounds 0 to 3 are answered wrong, so two wrongs take 9 slots to 8 and two more take 8 to
        // 7; rounds 4 to 6 are right, and three rights lift round 7 to 8.
        for ((round, count) in listOf(9, 9, 8, 8, 7, 7, 7, 8).withIndex()) {
            val number = shown(game, round)
            assertEquals((0 until count).toList(), visible(game))
            type(game, if (round < 4) wrong(number) else number)
        }
    }
}
