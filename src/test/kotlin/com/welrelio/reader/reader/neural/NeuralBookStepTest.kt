/*
 * Robolectric test for the last neural step, which reads a book for one minute. It shadows Paint
 * font metrics, instruments the reader's timer package, runs async tasks inline and forces step 9
 * current with every step open. It follows btnReadAgain through the library, book details and
 * FastReadingActivity. After the minute it checks the result started for result and the finished
 * flag in Prefs. On the next resume the step list must open the completion screen with the course
 * back at step 0, and exiting that screen finishes the list.
 */
package com.welrelio.reader.reader.neural

import android.app.Activity
import android.content.Intent
import android.view.View
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.NeuralStep
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.neuralAccelerator.AcceleratorCompletedActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.neuralResult.NeuralResultActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.NeuralAcceleratorStartActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.fastReading.FastReadingActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import com.welrelio.reader.reader.util.Prefs
import com.welrelio.reader.reader.readingtrainings.FontMetricsPaint
import com.welrelio.reader.reader.readingtrainings.Trainings
import ninja.sakib.pultusorm.core.PultusORMCondition
import ninja.sakib.pultusorm.core.PultusORMUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FontMetricsPaint::class], instrumentedPackages = ["com.welrelio.reader.reader.ui.reading.reading.helpers.timers"])
class NeuralBookStepTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Suppress("UNCHECKED_CAST")
    private fun steps() = app.dbInstance.find(NeuralStep()) as List<NeuralStep>

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun bookStepReadsOneMinuteThenTheCourseIsCompleted() {
        // Runs every AsyncTask on the calling thread, so book loading is done before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val stepList = Robolectric.buildActivity(NeuralAcceleratorStartActivity::class.java,
            Intent(app, NeuralAcceleratorStartActivity::class.java)).setup()
        val orm = app.dbInstance
        // Step 9 becomes the only current step and every step is open, as if the course were
        // nearly done.
        steps().forEachIndexed { i, s ->
            orm.update(NeuralStep(), PultusORMUpdater.Builder().condition(PultusORMCondition.Builder().eq("id", s.id).build())
                .set("current", if (i == 9) 1 else 0).set("opened", 1).build())
        }
        // Resuming makes the list re-read the rewritten rows.
        stepList.pause().resume()
        stepList.get().findViewById<View>(R.id.btnReadAgain).performClick()
        // The book step goes to the library for a result with request code 554, passing 9 as
        // next_activity so the chosen book leads into the timed reading.
        val toLibrary = shadowOf(stepList.get()).nextStartedActivityForResult
        assertEquals(554, toLibrary.requestCode)
        assertEquals(9, toLibrary.intent.getIntExtra("next_activity", -1))

        val library = start(toLibrary.intent) as LibraryActivity
        // a book long enough for the minute, as a row tap hands it on
        library.openBookDetailsActivity(Trainings.book())
        val details = start(shadowOf(library).nextStartedActivity)
        details.findViewById<View>(R.id.btnStart).performClick()
        val reading = start(shadowOf(details).nextStartedActivity)
        assertTrue(reading is FastReadingActivity)

        // Clears earlier launches, so the checks below see only what the reading screen starts.
        shadowOf(app).clearNextStartedActivities()
        // Nothing is started at 56 s. By 62 s the minute is over, the result is started for result
        // with TYPE 5, and the course is marked finished.
        idle(56000)
        assertEquals(null, shadowOf(reading).nextStartedActivity)
        idle(6000)
        val result = shadowOf(reading).nextStartedActivityForResult
        assertEquals(NeuralResultActivity.REQUEST_CODE, result.requestCode)
        assertEquals(5, result.intent.getIntExtra(NeuralResultActivity.TYPE, -1))
        assertTrue(Prefs.getInstance(app).isNeuralAcceleratorFinished())

        val resultScreen = start(result.intent)
        resultScreen.findViewById<View>(R.id.btnNext).performClick()
        // Robolectric does not route results between activities, so the result screen's code is
        // handed back by hand, and the reading screen then finishes.
        shadowOf(reading).receiveResult(result.intent, shadowOf(resultScreen).resultCode, null)
        assertTrue(reading.isFinishing)

        shadowOf(app).clearNextStartedActivities()
        // With the course finished, resuming the list starts the completion screen, and the rows
        // show step 0 as current again.
        stepList.pause().resume()
        val completed = shadowOf(stepList.get()).nextStartedActivityForResult
        assertEquals(AcceleratorCompletedActivity::class.java.name, completed.intent.component?.className)
        assertEquals(listOf(0), steps().indices.filter { steps()[it].current })
        val completedScreen = start(completed.intent)
        completedScreen.findViewById<View>(R.id.btnExit).performClick()
        // Handing the exit result back to the list finishes it.
        shadowOf(stepList.get()).receiveResult(completed.intent, shadowOf(completedScreen).resultCode, null)
        assertTrue(stepList.get().isFinishing)
    }
}
