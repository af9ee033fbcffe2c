/*
 * Robolectric tests of the lifecycle that the book trainings share. They cover the visit timer and
 * the stored TrainingVisit rows, the organizer's exit and help, the statistics and completed
 * screens, course-mode results, and StormMethodRules' speed ramp. Tests seed the database through
 * the App's PultusORM instance, open a training with Trainings.open, then idle the clock. They
 * check the labels, the stored rows and the intent the activity started next. Reading
 * nextStartedActivity takes the queued intent, so each test reads it once.
 */
package com.welrelio.reader.reader.readingtrainings

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.readingtrainings.Trainings.idle
import com.welrelio.reader.reader.readingtrainings.Trainings.menuChoice
import com.welrelio.reader.reader.readingtrainings.Trainings.open
import com.welrelio.reader.reader.repositories.entities.TrainingVisit
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.base.ReadingTrainingCompletedActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.base.ReadingTrainingStatisticActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.stormMethod.StormMethodRules
import ninja.sakib.pultusorm.core.PultusORMCondition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Timer, exit, statistics and completion of the book trainings, and the storm ramp. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FontMetricsPaint::class], instrumentedPackages = [Trainings.TIMERS])
class TrainingFlowTest {

    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L
    /**
     * The database is fetched from the application on every use.
     */
    private val orm get() = (RuntimeEnvironment.getApplication() as App).dbInstance
    /**
     * Returns the stored durations of one training's visits, in the order find returns them, so
     * last() is read as the newest visit.
     */
    private fun visits(id: Int) = orm.find(TrainingVisit(), PultusORMCondition.Builder().eq("trainingId", id).build())
        .map { (it as TrainingVisit).visitDuration }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Back → organizer's exit → the confirm dialog; returns its message after confirming. */
    private fun exit(a: BaseReadingTrainingActivity): String {
        a.onBackPressed()
        menuChoice(R.id.ivExit)
        // The confirm dialog is the newest AlertDialog once Exit is chosen. Its message is read
        // before the confirm button closes it.
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val message = shadowOf(confirm).message.toString()
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        return message
    }

    @Test
    fun visitTimerAddsStoredVisitsCountsRoundsAndStoresThisVisit() {
        // Seeds 25 h of earlier reading for training 1.
        orm.save(TrainingVisit(1, 25 * hour))
        val a = open(1).get()
        idle(61_000)
        assertEquals("1", text(a, R.id.trainings_completed_tv))
        // 25 h plus about 61.5 s fills one 20 h round, which is the completed count of 1, and
        // leaves 5 h 1 min 1.5 s. The label shows this truncated to 05:01.
        assertEquals("05:01", text(a, R.id.training_time_passed_tv))
        // The remainder is 20 h minus 5 h 1 min 1.5 s, which is 14 h 58 min 58.5 s, shown
        // truncated to 14:58.
        assertEquals("14:58", text(a, R.id.training_time_remained_tv))
        // The current visit is stored as its own row of about the 61 s just read.
        assertTrue(visits(1).last() in 59_000L..61_000L)
    }

    @Test
    fun timeReadAroundAVisitToTheSettingsStaysInTheVisitRow() {
        val c = open(1)
        idle(5_000)
        shadowOf(c.get()).clickMenuItem(R.id.action_settings)
        // The 10 s spent paused in the settings screen must not count. The reading around it, 0.5
        // s in open, 5 s and 4 s, must land in the range below.
        c.pause()
        idle(10_000)
        c.resume()
        idle(4_000)
        c.pause()
        assertTrue(visits(1).last() in 6_000L..9_500L)
    }

    @Test
    fun afterHelpFromTheBackMenuReadingOnIsCounted() {
        val c = open(1)
        c.get().onBackPressed()
        menuChoice(R.id.ivHelp)
        idle(10)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(5_000)
        c.pause()
        assertTrue(visits(1).last() >= 3_000)
    }

    @Test
    fun exitShowsSpeedAndTimeThenTheStatisticsOfVisits() {
        // A 200 000 ms visit is seeded, so the statistics screen has two visits to show.
        orm.save(TrainingVisit(1, 200_000))
        val a = open(1).get()
        idle(3_000)
        val message = exit(a)
        // The exit message carries the speed and the time of this short 3 s visit.
        assertTrue(message.contains("words/min") && message.contains("00:00"))
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(ReadingTrainingStatisticActivity::class.java.name, intent.component?.className)

        val stats = Robolectric.buildActivity(ReadingTrainingStatisticActivity::class.java, intent).setup().get()
        assertEquals("3.2", text(stats, R.id.tvBest))
        assertEquals(View.GONE, stats.findViewById<View>(R.id.ivBest).visibility)
        // The chart has one point per stored visit: the seeded one and this one.
        assertEquals(2, stats.findViewById<com.github.mikephil.charting.charts.LineChart>(R.id.lchart).data.dataSets.single().entryCount)
    }

    @Test
    fun exitInNeuralOrCourseModeReturnsToTheCallerWithoutStatistics() {
        // Neural mode and course mode are each checked with a new activity.
        for (flags in listOf(arrayOf<Pair<String, Any>>("IS_NEURAL_TRAINING" to true),
                arrayOf<Pair<String, Any>>("IS_MODULE_TRAINING" to true, "TRAINING_DURATION_IN_MINUTES" to 15))) {
            val a = open(9, *flags).get()
            exit(a)
            assertTrue(a.isFinishing)
            // Exit only finishes the training and starts no statistics screen.
            assertNull(shadowOf(a).nextStartedActivity)
        }
    }

    @Test
    fun timeUpOpensTheCompletedScreenAndRefreshStartsAgain() {
        // Seeds 3 s less than a full 20 h round, so the time-up comes during the next 3 s.
        orm.save(TrainingVisit(1, 20 * hour - 3_000))
        val a = open(1).get()
        idle(3_000)
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(ReadingTrainingCompletedActivity::class.java.name, intent.component?.className)
        val done = Robolectric.buildActivity(ReadingTrainingCompletedActivity::class.java, intent).setup().get()
        assertEquals("20:00 h", text(done, R.id.training_duration_tv))
        // The total is exactly 20 h even though open also idles 500 ms, so the stored time stops
        // at the end of the round.
        assertEquals(20 * hour, visits(1).sum())

        shadowOf(done).clickMenuItem(R.id.action_refresh)
        // The completed screen's result is delivered back to the training by hand.
        shadowOf(a).receiveResult(intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
        assertEquals(BaseReadingTrainingActivity.RESULT_REFRESH, shadowOf(done).resultCode)
        assertFalse(a.isFinishing)
        idle(3_000)
        // After the refresh, another 3 s brings no new completed screen, so the timer has started
        // a new round.
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("1", text(a, R.id.trainings_completed_tv))
    }

    @Test
    fun courseTimeUpReturns504WithTheMinutes() {
        // Course mode with a one-minute length, so 61 s ends it.
        val a = open(1, "IS_MODULE_TRAINING" to true, "TRAINING_DURATION_IN_MINUTES" to 1).get()
        idle(61_000)
        assertTrue(a.isFinishing)
        assertEquals(504, shadowOf(a).resultCode)
        // The result carries the course minutes in the TRAINING_RESULT_AS_INT extra.
        assertEquals(1, shadowOf(a).resultIntent.getIntExtra("TRAINING_RESULT_AS_INT", 0))
    }

    @Test
    fun fastReadingKeepsItsVisitsApartFromMirroredWords() {
        open(9)
        open(4)
        assertEquals(1, visits(9).size)
        // Each training stores its visit under its own id.
        assertEquals(1, visits(4).size)
    }

    @Test
    fun stormRampRisesEvery20SecondsStartsEachStageAnewAndWraps() {
        // One step is 20 s, and one stage is 20 min, which is 60 steps.
        val s = 20_000L
        val stage = 20 * 60_000L
        assertEquals(300, StormMethodRules.getCurrentSpeed(0))
        assertEquals(300, StormMethodRules.getCurrentSpeed(s - 1))
        assertEquals(350, StormMethodRules.getCurrentSpeed(s))
        // Two steps into the second stage gives 450.
        assertEquals(450, StormMethodRules.getCurrentSpeed(stage + 2 * s))
        assertEquals(450, StormMethodRules.getCurrentSpeed(5 * stage))
        // The last millisecond of the tenth stage is step 59 of that stage: 550 + 59 × 50 = 3 500.
        assertEquals(550 + 59 * 50, StormMethodRules.getCurrentSpeed(10 * stage - 1))
        // At the tenth stage's end the ramp wraps back to 300.
        assertEquals(300, StormMethodRules.getCurrentSpeed(10 * stage))
    }
}
