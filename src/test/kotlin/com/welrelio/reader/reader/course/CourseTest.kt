/*
 * Drives the course flow under Robolectric. Stored progress in Prefs selects the next item,
 * CourseActivity starts that item for result with request code 205, and each result is scored and
 * written back as module, lesson, training, score and max score. Each test seeds progress, opens a
 * fresh CourseActivity, and reads the outcome through progress() and the visible labels. Results
 * are handed between the separately built activities by hand with receiveResult. Dialogs that
 * close a part, a lesson, a module or the whole course are found through ShadowDialog and
 * answered.
 */
package com.welrelio.reader.reader.course

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.mikephil.charting.charts.PieChart
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.MainActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.NeuralAcceleratorStartActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteNew.ShultTableActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteResults.ShulteResultsActivity
import com.welrelio.reader.reader.ui.component.speedReading.SpeedReadingActivity
import com.welrelio.reader.reader.ui.course.CourseActivity
import com.welrelio.reader.reader.ui.course.modules.ModulesList
import com.welrelio.reader.reader.ui.course.modules.moduleitems.CourseProgress
import com.welrelio.reader.reader.ui.course.modules.moduleitems.Module
import com.welrelio.reader.reader.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CourseTest {

    /**
     * These are getters, not stored values, so every access reads the current test application and
     * whatever Prefs instance exists after freshPrefs.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs.getInstance(app)
    /**
     * This is the first module's item list. Tests find items by identity with indexOf, so item
     * positions are never hardcoded.
     */
    private val module1Items get() = ModulesList.modules[0].getModuleItems()

    @Before
    fun freshPrefs() {
        // Clears the cached singleton so the next getInstance call builds a fresh Prefs for this
        // test's application.
        Prefs.instance = null
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Takes the value of the first pie entry, which the assertions read as the passed percentage:
     * 0 at the start and 5 after one scored item.
     */
    private fun passedPercent(course: Activity) =
            course.findViewById<PieChart>(R.id.course_progress_pie_chart).data.dataSet.getEntryForIndex(0).value

    /**
     * Flattens the stored progress to [module, lesson, training, score, max] so that one
     * assertEquals compares all five fields.
     */
    private fun progress() = prefs.getCourseProgress().run {
        listOf(currentModule, currentLesson, currentTraining, currentScore, maxScore)
    }

    private fun saveProgress(module: Int, lesson: Int, training: Int, score: Int, max: Int) =
            prefs.saveCourseProgress(CourseProgress().apply {
                currentModule = module; currentLesson = lesson; currentTraining = training
                currentScore = score; maxScore = max
            })

    private fun openCourse(): CourseActivity =
            Robolectric.buildActivity(CourseActivity::class.java, Intent(app, CourseActivity::class.java)).setup().get()

    /**
     * Clicks start, takes the next activity started for result, and asserts the course's request
     * code 205 before returning the intent for inspection or launch.
     */
    private fun startItem(course: Activity): Intent {
        course.findViewById<View>(R.id.start_the_course_btn).performClick()
        val started = shadowOf(course).nextStartedActivityForResult
        assertEquals(205, started.requestCode)
        return started.intent
    }

    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message).text.toString()

    private fun pressOk(dialog: Dialog) {
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Dispatches one synthetic touch at the view's origin, with zero down and event times.
     */
    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun courseRunsItemsWithTheirTrainingsResults() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnPassTheCourse).performClick()
        // Idles for 400 ms so the home card's delayed start has run before the started intent is
        // taken.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        val course = Robolectric.buildActivity(CourseActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Fresh progress shows module index 0 as 6 modules left, and lesson and training index 0
        // as 1.
        assertEquals("Modules left: 6", text(course, R.id.current_module_tv))
        assertEquals("Lesson: 1", text(course, R.id.current_lesson_tv))
        assertEquals("Exercise: 1", text(course, R.id.current_training_tv))
        assertEquals(0f, passedPercent(course))

        val schulteIntent = startItem(course)
        assertEquals(ShultTableActivity::class.java.name, schulteIntent.component?.className)
        assertTrue(schulteIntent.getBooleanExtra("IS_MODULE_TRAINING", false))
        // The first item is a 5 by 5 table, which is why the loop below taps the numbers 1 to 25.
        assertEquals(5, schulteIntent.getIntExtra(ShultTableActivity.NUMBER_OF_ROWS, 0))
        assertEquals(5, schulteIntent.getIntExtra(ShultTableActivity.NUMBER_OF_COLUMNS, 0))

        val schulte = Robolectric.buildActivity(ShultTableActivity::class.java, schulteIntent).setup().get()
        // Runs the tasks posted within 1.5 s before the grid is read.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        val grid = schulte.findViewById<GridLayout>(R.id.gl)
        // Each cell is found by its text, so the test does not depend on the grid's order. Each
        // cell then gets a down-and-up pair, in the order 1 to 25.
        for (n in 1..25) {
            val cell = (0 until grid.childCount).map { grid.getChildAt(it) as TextView }.first { it.text == "$n" }
            touch(cell, MotionEvent.ACTION_DOWN)
            touch(cell, MotionEvent.ACTION_UP)
        }
        ShadowLooper.idleMainLooper()
        val resultsStart = shadowOf(schulte).nextStartedActivityForResult
        val results = Robolectric.buildActivity(ShulteResultsActivity::class.java, resultsStart.intent).setup().get()
        results.findViewById<View>(R.id.btnContinue).performClick()
        // Pressing continue gives the results screen its result. Passing that result back makes
        // the table finish with its own result.
        shadowOf(schulte).receiveResult(resultsStart.intent, shadowOf(results).resultCode, shadowOf(results).resultIntent)
        assertTrue(schulte.isFinishing)
        val seconds = shadowOf(schulte).resultIntent.getFloatExtra("TRAINING_RESULT_AS_FLOAT", -1f)
        // The elapsed seconds are only bounded, because real time passes while the test taps.
        assertTrue(seconds in 0f..99f)

        shadowOf(course).receiveResult(schulteIntent, shadowOf(schulte).resultCode, shadowOf(schulte).resultIntent)
        // Training moves from 0 to 1, and the score gains 100 minus the seconds, truncated; for
        // example, 12.4 s adds 87. Max score stays 0.
        assertEquals(listOf(0, 0, 1, (100f - seconds).toInt(), 0), progress())
        assertEquals(5f, passedPercent(course))
        // Receiving the result also starts the next item straight away, here another Schulte
        // table.
        val next = shadowOf(course).nextStartedActivityForResult
        assertEquals(ShultTableActivity::class.java.name, next.intent.component?.className)

        val neuralIndex = module1Items.indexOf(Module.neuralAccelerator)
        saveProgress(0, 0, neuralIndex, 80, 0)
        val resumed = openCourse()
        assertEquals("Exercise: 2", text(resumed, R.id.current_training_tv))
        val neuralIntent = startItem(resumed)
        assertEquals(NeuralAcceleratorStartActivity::class.java.name, neuralIntent.component?.className)
        // the state the neural accelerator's last course step leaves (BaseReadingTrainingActivity)
        prefs.saveCourseNeuralStep(-1)
        prefs.setNeuralAcceleratorIsFinished(true)
        // Drains every intent already queued as started on the resumed course activity.
        while (shadowOf(resumed).nextStartedActivity != null) Unit
        val neural = Robolectric.buildActivity(NeuralAcceleratorStartActivity::class.java, neuralIntent).setup().get()
        // With the course step at -1 and the accelerator marked finished, the start screen
        // finishes during setup without opening anything.
        assertTrue(neural.isFinishing)
        assertNull(shadowOf(neural).nextStartedActivity)
        shadowOf(resumed).receiveResult(neuralIntent, shadowOf(neural).resultCode, shadowOf(neural).resultIntent)
        // Progress moves one item past the accelerator, and the score stays at 80, so this path
        // adds no points.
        assertEquals(listOf(0, 0, neuralIndex + 1, 80, 0), progress())
        // later the plain neural accelerator opens on its step list, with no "completed" screen
        val plain = Robolectric.buildActivity(NeuralAcceleratorStartActivity::class.java, Intent(app, NeuralAcceleratorStartActivity::class.java)).setup().get()
        assertNull(shadowOf(plain).nextStartedActivity)
    }

    @Test
    fun dialogsCloseAPartAndProgressRollsOverLessonsAndModules() {
        // Index of module 1's last item. Progress parked there makes opening the course roll over
        // the lesson or module.
        val lastItem = module1Items.lastIndex
        // Progress parked on the part-1 dialog item makes the course show that dialog as soon as
        // it opens.
        saveProgress(0, 0, module1Items.indexOf(Module.dialogAfterPart1), 0, 0)
        val part1 = openCourse()
        val dialog1 = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.course_module_dialog_message_finished_step_1), message(dialog1))
        // Cancelling the dialog, not only pressing OK, moves progress one item past it.
        dialog1.cancel()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(0, 0, module1Items.indexOf(Module.dialogAfterPart1) + 1, 0, 0), progress())
        assertEquals("Exercise: 2", text(part1, R.id.current_training_tv))

        // On OK, the last item rolls over to lesson 1: training and current score reset, and max
        // becomes 120 because 120 beats 100.
        saveProgress(0, 0, lastItem, 120, 100)
        val lesson = openCourse()
        pressOk(ShadowDialog.getLatestDialog())
        assertEquals(listOf(0, 1, 0, 0, 120), progress())
        assertEquals("Lesson: 2", text(lesson, R.id.current_lesson_tv))
        // Finishing a lesson then shows the rate-the-app dialog. Its OK opens the market URI for
        // this package.
        val rate = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.dialog_rate_app_body), message(rate))
        pressOk(rate)
        assertEquals("market://details?id=${app.packageName}", shadowOf(lesson).nextStartedActivity.dataString)

        // Lesson 59 at the last item ends the module. OK moves to module 1, lesson 0, and max
        // stays 120 because 50 is lower.
        saveProgress(0, 59, lastItem, 50, 120)
        val module = openCourse()
        val part2 = ShadowDialog.getLatestDialog()
        pressOk(part2)
        assertEquals(listOf(1, 0, 0, 0, 120), progress())
        // No further dialog follows the module change; the latest dialog is still the part-2 one.
        assertTrue(ShadowDialog.getLatestDialog() === part2)
        assertEquals("Modules left: 5", text(module, R.id.current_module_tv))
        val multicolor = startItem(module)
        // The first item of the second module is a multicolour Schulte table.
        assertEquals(true, multicolor.extras?.get(ShultTableActivity.IS_MULTI_COLOR))

        // The last item of the last lesson of module index 5 ends the course. After the final
        // dialog, progress wraps to module 0 with the score reset and max kept.
        saveProgress(5, 59, ModulesList.modules[5].getModuleItems().lastIndex, 0, 120)
        openCourse()
        pressOk(ShadowDialog.getLatestDialog())
        val final = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.course_module_dialog_message_finished_whole_course), message(final))
        pressOk(final)
        assertEquals(listOf(0, 0, 0, 0, 120), progress())
    }

    @Test
    fun speedReadingResultIsScoredOnceOnResume() {
        val speedIndex = module1Items.indexOf(Module.speedReading)
        saveProgress(0, 0, speedIndex, 0, 0)
        val controller = Robolectric.buildActivity(CourseActivity::class.java, Intent(app, CourseActivity::class.java)).setup()
        val speedIntent = startItem(controller.get())
        assertEquals(SpeedReadingActivity::class.java.name, speedIntent.component?.className)
        // what SpeedReadingActivity stores and returns at the end of its course run
        prefs.saveCourseSpeedReadingResult(250)
        // The result code is MODULE_TRAINING_RESULT and no next item is requested. Progress is
        // unchanged right afterwards, so scoring waits for onResume.
        shadowOf(controller.get()).receiveResult(speedIntent, SpeedReadingActivity.MODULE_TRAINING_RESULT,
                Intent().putExtra("TRAINING_RESULT_AS_INT", 250).putExtra("START_NEXT_TRAINING", false))
        assertEquals(listOf(0, 0, speedIndex, 0, 0), progress())
        // The first resume turns the stored 250 into 25 points and advances one item.
        controller.pause().resume()
        assertEquals(listOf(0, 0, speedIndex + 1, 25, 0), progress())
        // A second resume changes nothing, so the stored result counts only once.
        controller.pause().resume()
        assertEquals(listOf(0, 0, speedIndex + 1, 25, 0), progress())
    }

    @Test
    fun homeShowsTheRankTitleAndProgressOfTheMaxScore() {
        // A max of 450 gives the reader title. The bar shows 16, which fits (450 − 400) / (700 −
        // 400) = 16.7% truncated, using the rank thresholds that ScoreCalculatorsTest checks.
        saveProgress(0, 0, 0, 0, 450)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.score_title_reader), text(home, R.id.tv_max_score_title))
        assertEquals(16, home.findViewById<ProgressBar>(R.id.course_rating_progress_bar).progress)
    }
}
