/*
 * Robolectric tests for the ten-step neural accelerator course, whose progress lives in NeuralStep
 * rows in the app's ORM database. Helpers read those rows and force the course to a given step by
 * rewriting each row's current and opened columns. They find which word of a training row is
 * highlighted by its white text, so a test can idle until the highlight moves. The tests walk from
 * the intro to the step list and run timed exercises past their one-minute limit, checking which
 * steps are current and opened afterwards. They also check that a repeat from a result screen
 * leaves progress alone and that speed changes need the paid flag, persist across runs and set the
 * highlight pace.
 */
package com.welrelio.reader.reader.neural

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.controllers.PurchaseController
import com.welrelio.reader.reader.reading.TestBooks
import com.welrelio.reader.reader.repositories.entities.NeuralStep
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.MainActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.InfoNeuralActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.flashWords.FlashWordsFirstActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.flashWords.FlashWordsThreeActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.flashWords.FlashWordsTwoActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.neuralDescription.NeuralDescriptionActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.neuralResult.NeuralResultActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.NeuralAcceleratorStartActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.trainingPage.NeuralTrainingPageActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.wordsBlock.WordsBlockActivity
import com.welrelio.reader.reader.util.Prefs
import ninja.sakib.pultusorm.core.PultusORMCondition
import ninja.sakib.pultusorm.core.PultusORMUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NeuralAcceleratorTest {
    /**
     * A getter rather than a stored value, since Robolectric gives each test a fresh application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    /**
     * The platform result is returned as non-null Intent, so a test fails right here when nothing
     * was started.
     */
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Suppress("UNCHECKED_CAST")
    private fun steps() = app.dbInstance.find(NeuralStep()) as List<NeuralStep>

    /** The step list as TrainingListActivity opens it once the intro is off. */
    private fun openSteps(): ActivityController<NeuralAcceleratorStartActivity> =
        Robolectric.buildActivity(NeuralAcceleratorStartActivity::class.java,
            Intent(app, NeuralAcceleratorStartActivity::class.java)).setup()

    /** Puts the course at [step] as if the steps before it were done. */
    private fun courseAt(step: Int) {
        // Opening the list first ensures the ten rows are seeded before they are rewritten.
        openSteps()
        val orm = app.dbInstance
        // For example, courseAt(5) marks only row 5 current and opens rows 0 to 5 plus row 9. Row
        // 9 stays open as in the fresh seed, where rows 0 and 9 start open.
        steps().forEachIndexed { i, s ->
            val c = PultusORMCondition.Builder().eq("id", s.id).build()
            orm.update(NeuralStep(), PultusORMUpdater.Builder().condition(c)
                .set("current", if (i == step) 1 else 0).set("opened", if (i <= step || i == 9) 1 else 0).build())
        }
    }

    /**
     * Indexes of the row's cells whose tvItem text is white, the colour the highlight uses.
     */
    private fun lit(row: LinearLayout) =
        (0 until row.childCount).filter { row.getChildAt(it).findViewById<TextView>(R.id.tvItem).currentTextColor == Color.WHITE }

    /** Idles until the highlight moves on; returns the clock at that moment. */
    private fun nextMove(row: LinearLayout): Long {
        val before = lit(row)
        // Polls in 5 ms looper steps, so the returned time is accurate to about 5 ms; it never
        // returns if the highlight does not move.
        while (lit(row) == before) idle(5)
        return SystemClock.uptimeMillis()
    }

    @Test
    fun introOpensStepListThatSeedsTenStepsAndStartsTheCurrentOne() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnTraining).performClick()
        idle(400)
        val list = start(next(home))
        val menu = list.findViewById<ListView>(R.id.trainingMenu)
        // Item 0 of the training menu leads to the accelerator intro.
        menu.performItemClick(menu.adapter.getView(0, null, menu), 0, 0)
        val info = start(next(list))
        assertTrue(info is InfoNeuralActivity)

        // Unticking "show again" turns the intro off for later openings.
        info.findViewById<CheckBox>(R.id.chbShowAgain).performClick()
        assertFalse(Prefs.getInstance(app).isShowInfoNeural)
        info.findViewById<View>(R.id.btnStart).performClick()
        assertTrue(info.isFinishing)
        val stepList = start(next(info)) as NeuralAcceleratorStartActivity

        val names = app.resources.getStringArray(R.array.neural_steps)
        assertEquals(names.toList(), steps().map { it.name })
        // The fresh seed has only step 0 current and steps 0 and 9 open.
        assertEquals(listOf(0), steps().indices.filter { steps()[it].current })
        assertEquals(listOf(0, 9), steps().indices.filter { steps()[it].opened })
        val rows = stepList.findViewById<RecyclerView>(R.id.rvMenu)
        assertEquals(names[0], rows.getChildAt(0).findViewById<TextView>(R.id.tvStep).text.toString())
        // Each row's circle drawable reflects its state: a selected ring for the current step 0,
        // and a plain dot for the unopened step 2.
        fun circle(i: Int) = shadowOf(rows.getChildAt(i).findViewById<ImageView>(R.id.viewCircle).drawable).createdFromResId
        assertEquals(R.drawable.circle_inside_ring_selected, circle(0))
        assertEquals(R.drawable.circle_dot, circle(2))

        stepList.findViewById<View>(R.id.btnReadAgain).performClick()
        val step = next(stepList)
        assertEquals(NeuralTrainingPageActivity::class.java.name, step.component?.className)
        // btnReadAgain starts the current step and passes its index as CURRENT_STEP.
        assertEquals(0, step.getIntExtra("CURRENT_STEP", -1))
        shadowOf(stepList).clickMenuItem(R.id.action_info)
        assertEquals(NeuralDescriptionActivity::class.java.name, next(stepList).component?.className)
    }

    @Test
    fun wordRowsRunAMinuteThenTheNextStepOpensAndNextReturnsToTheList() {
        val stepList = openSteps()
        stepList.get().findViewById<View>(R.id.btnReadAgain).performClick()
        val page = start(next(stepList.get()))
        val row = page.findViewById<LinearLayout>(R.id.llistWord)
        // Step 0's page lays out 16 word cells, and once the highlight starts moving exactly one
        // of them is lit.
        assertEquals(16, row.childCount)
        nextMove(row)
        assertEquals(1, lit(row).size)

        // A tap on the row pauses: through 5 s of idling the timer text and the lit cell stay
        // unchanged, and a second tap resumes the movement.
        row.performClick()
        val time = page.findViewById<TextView>(R.id.tvTime).text.toString()
        val paused = lit(row)
        idle(5000)
        assertEquals(time, page.findViewById<TextView>(R.id.tvTime).text.toString())
        assertEquals(paused, lit(row))
        row.performClick()
        nextMove(row)
        assertEquals(1, lit(row).size)

        // 61 s covers the one-minute run. The page then finishes and opens the result with TYPE 0,
        // and step 1 becomes current and open.
        idle(61000)
        val result = next(page)
        assertEquals(NeuralResultActivity::class.java.name, result.component?.className)
        assertEquals(0, result.getIntExtra(NeuralResultActivity.TYPE, -1))
        assertTrue(page.isFinishing)
        assertEquals(listOf(1), steps().indices.filter { steps()[it].current })
        assertEquals(listOf(0, 1, 9), steps().indices.filter { steps()[it].opened })

        val resultScreen = start(result)
        // Next finishes the result with RESULT_OK. Resuming the list re-reads the rows, so
        // btnReadAgain now starts step 1.
        resultScreen.findViewById<View>(R.id.btnNext).performClick()
        assertTrue(resultScreen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(resultScreen).resultCode)
        stepList.pause().resume()
        stepList.get().findViewById<View>(R.id.btnReadAgain).performClick()
        assertEquals(1, next(stepList.get()).getIntExtra("CURRENT_STEP", -1))
    }

    @Test
    fun flashStepsAndWordsBlockFlashWordsForAMinuteThenOpenTheNextStep() {
        // Steps 5 to 8 open these screens, and their result TYPE is the step minus 4, so 1 to 4.
        val screens = mapOf(5 to FlashWordsFirstActivity::class.java, 6 to FlashWordsTwoActivity::class.java,
            7 to FlashWordsThreeActivity::class.java, 8 to WordsBlockActivity::class.java)
        for ((step, screen) in screens) {
            courseAt(step)
            val stepList = openSteps().get()
            stepList.findViewById<View>(R.id.btnReadAgain).performClick()
            val exercise = start(next(stepList))
            assertEquals(screen, exercise.javaClass)
            idle(1000)
            // The words block shows its text in tvWords and the flash screens in tvOne; after 1 s
            // some text must already be shown.
            val words = exercise.findViewById<TextView>(if (step == 8) R.id.tvWords else R.id.tvOne)
            assertTrue(words.text.isNotBlank())

            idle(61000)
            val result = next(exercise)
            assertEquals(NeuralResultActivity::class.java.name, result.component?.className)
            assertEquals(step - 4, result.getIntExtra(NeuralResultActivity.TYPE, -1))
            // Finishing step s makes s + 1 current and open; for step 8 that is the book step 9.
            assertTrue(steps()[step + 1].current && steps()[step + 1].opened)
            assertFalse(steps()[step].current)
        }
    }

    @Test
    fun repeatingAStepFromItsResultLeavesTheCourseWhereItIs() {
        // Step 1 is current while the result of step 0 is opened directly, as when repeating a
        // finished step.
        courseAt(1)
        val rowsResult = start(Intent(app, NeuralResultActivity::class.java)
            .putExtra(NeuralResultActivity.TYPE, 0).putExtra(NeuralResultActivity.CURRENT, 0))
        // Refresh finishes the result and restarts step 0, not the current step 1.
        shadowOf(rowsResult).clickMenuItem(R.id.action_refresh)
        assertTrue(rowsResult.isFinishing)
        val again = next(rowsResult)
        assertEquals(0, again.getIntExtra("CURRENT_STEP", -1))
        val page = start(again)
        // After the minute, the new result still carries CURRENT 0. Step 1 stays current and step
        // 2 stays closed, so a repeat does not advance the course.
        idle(62000)
        assertEquals(0, next(page).getIntExtra(NeuralResultActivity.CURRENT, -1))
        assertEquals(listOf(1), steps().indices.filter { steps()[it].current })
        assertFalse(steps()[2].opened)

        // The same check for the words block: a refresh from TYPE 4 reopens WordsBlockActivity,
        // and step 9 stays current afterwards.
        courseAt(9)
        val blockResult = start(Intent(app, NeuralResultActivity::class.java)
            .putExtra(NeuralResultActivity.TYPE, 4).putExtra(NeuralResultActivity.CURRENT, 0))
        shadowOf(blockResult).clickMenuItem(R.id.action_refresh)
        val block = start(next(blockResult))
        assertTrue(block is WordsBlockActivity)
        idle(62000)
        assertEquals(4, next(block).getIntExtra(NeuralResultActivity.TYPE, -1))
        assertEquals(listOf(9), steps().indices.filter { steps()[it].current })
    }

    @Test
    fun speedsFromThreeHundredUpNeedThePaidFlag() {
        // A saved speed of 1000 is shown as 300, since without the paid flag the page does not go
        // above 300.
        Prefs.getInstance(app).neuralSpeed_1 = 1000
        val page = start(Intent(app, NeuralTrainingPageActivity::class.java).putExtra("CURRENT_STEP", 0))
        val speed = page.findViewById<TextView>(R.id.tvSpeed)
        assertEquals(app.getString(R.string.speed_s, "300"), speed.text.toString())
        // Down to 250 and back up to 300 is allowed, but a further step up is refused and opens
        // the buy dialog instead.
        TestBooks.tap(page.findViewById(R.id.ivSpeedDown))
        TestBooks.tap(page.findViewById(R.id.ivSpeedUp))
        assertEquals(app.getString(R.string.speed_s, "300"), speed.text.toString())
        TestBooks.tap(page.findViewById(R.id.ivSpeedUp))
        assertEquals(app.getString(R.string.speed_s, "300"), speed.text.toString())
        val buy = ShadowDialog.getLatestDialog()
        assertTrue(buy.isShowing)
        assertEquals(app.getString(R.string.dialog_buy_full_version_message),
            buy.findViewById<TextView>(android.R.id.message).text.toString())
        buy.dismiss()

        // With the paid flag, the same tap moves to 350, one 50-step up, and no dialog appears.
        PurchaseController.setPay(true)
        TestBooks.tap(page.findViewById(R.id.ivSpeedUp))
        assertEquals(app.getString(R.string.speed_s, "350"), speed.text.toString())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun speedLeftByBackAndExitOpensTheNextRun() {
        // Starting from 200, one tap up makes 250. Leaving through back and the dialog's exit
        // saves it, so the next run opens at 250.
        Prefs.getInstance(app).neuralSpeed_1 = 200
        val intent = Intent(app, NeuralTrainingPageActivity::class.java).putExtra("CURRENT_STEP", 0)
        val controller = Robolectric.buildActivity(NeuralTrainingPageActivity::class.java, intent).setup()
        TestBooks.tap(controller.get().findViewById(R.id.ivSpeedUp))
        controller.get().onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivExit).performClick()
        assertTrue(controller.get().isFinishing)
        // The first page is torn down before the second starts, so the second reads only the saved
        // speed.
        controller.pause().stop().destroy()
        val again = start(intent)
        assertEquals(app.getString(R.string.speed_s, "250"), again.findViewById<TextView>(R.id.tvSpeed).text.toString())
    }

    @Test
    fun highlightPaceFollowsTheSpeed() {
        // The intervals fit 200000 ms divided by the speed: 250 gives 800 ms and 300 gives about
        // 666 ms, each within 40 ms.
        Prefs.getInstance(app).neuralSpeed_1 = 250
        val page = start(Intent(app, NeuralTrainingPageActivity::class.java).putExtra("CURRENT_STEP", 0))
        val row = page.findViewById<LinearLayout>(R.id.llistWord)
        // The first move only sets the starting point, because the delay before it depends on when
        // the page started.
        val a = nextMove(row)
        assertEquals(800.0, (nextMove(row) - a).toDouble(), 40.0)
        page.findViewById<View>(R.id.ivSpeedUp).performClick()
        val b = nextMove(row)
        assertEquals(666.0, (nextMove(row) - b).toDouble(), 40.0)
    }

    @Test
    fun wordsBlockRestartFromTheBackDialogRunsTheMinuteAgain() {
        courseAt(8)
        // courseAt(8) makes the words block the current step, and the screen is started directly.
        val block = start(Intent(app, WordsBlockActivity::class.java))
        idle(10000)
        val time = block.findViewById<TextView>(R.id.tvTime)
        // After 10 s, back opens a dialog whose restart resets the minute. 2.5 s later the timer
        // text contains "58." instead of continuing from about 50, it keeps counting, and the
        // result opens only after a further full minute.
        block.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.ivRestart).performClick()
        idle(2500)
        val shown = time.text.toString()
        assertTrue(shown, shown.contains("58."))
        idle(1000)
        assertNotEquals(shown, time.text.toString())
        idle(60000)
        assertEquals(NeuralResultActivity::class.java.name, next(block).component?.className)
    }

    @Test
    fun flashTwoRunsOneCycleAfterComingBack() {
        val c = Robolectric.buildActivity(FlashWordsTwoActivity::class.java, Intent(app, FlashWordsTwoActivity::class.java)).setup()
        val top = c.get().findViewById<TextView>(R.id.tvOne)
        // Counts how often the top word changes, sampling every 20 ms.
        fun changesIn(ms: Long): Int {
            var n = 0
            var last = top.text.toString()
            repeat((ms / 20).toInt()) { idle(20); if (top.text.toString() != last) { n++; last = top.text.toString() } }
            return n
        }
        idle(1000)
        // Baseline number of changes in 25 s with no interruption.
        val alone = changesIn(25_000)
        // away and back, then a tap resumes before the cycle's next step was due
        c.pause().resume()
        TestBooks.tap(c.get().findViewById(R.id.rlOne))
        val after = changesIn(25_000)
        // After coming back and tapping, the words must change at least once and at most one time
        // more than the baseline. A second cycle running beside the first would roughly double the
        // count and fail this.
        assertTrue("$alone $after", after in 1..alone + 1)
    }
}
