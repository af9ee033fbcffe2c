/*
 * Checks the home screen's course summary and navigation. Progress seeded in Prefs appears as
 * score, rank title, rank bar, modules left and overall percentage. Each card starts its screen,
 * and the toolbar menu shares the store link and opens notification settings. Cards start their
 * activities after a delay, so clickCard idles the looper 400 ms before reading the started
 * intent.
 */
package com.welrelio.reader.reader.home

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.SubscriptionsActivity
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.ui.component.MainActivity
import com.welrelio.reader.reader.ui.component.motivators.MainMotivatorsActivity
import com.welrelio.reader.reader.ui.component.notifications.NotificationSettingsActivity
import com.welrelio.reader.reader.ui.component.training.TrainingListActivity
import com.welrelio.reader.reader.ui.course.CourseActivity
import com.welrelio.reader.reader.ui.course.modules.moduleitems.CourseProgress
import com.welrelio.reader.reader.ui.reading.library.BookDetailsActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import com.welrelio.reader.reader.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    /**
     * Writes all five progress fields in one saveCourseProgress call.
     */
    private fun saveProgress(module: Int, lesson: Int, training: Int, current: Int, max: Int) {
        Prefs.getInstance(RuntimeEnvironment.getApplication()).saveCourseProgress(CourseProgress().apply {
            currentModule = module; currentLesson = lesson; currentTraining = training
            currentScore = current; maxScore = max
        })
    }

    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(home: MainActivity, id: Int) = home.findViewById<TextView>(id).text.toString()

    private fun clickCard(home: MainActivity, id: Int): Intent {
        home.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun cardsOpenTheirScreensAndCourseProgressShows() {
        saveProgress(0, 2, 5, 300, 250)
        val home = home()

        // A current score of 300 over a max of 250 shows as 300/300. Title and bar follow 300:
        // Beginner, and 50 because 300 is halfway from 200 to 400.
        assertEquals("300/300", text(home, R.id.tv_current_course_score))
        assertEquals("Beginner", text(home, R.id.tv_max_score_title))
        assertEquals(50, home.findViewById<ProgressBar>(R.id.course_rating_progress_bar).progress)
        // Module index 0 shows six modules left.
        assertEquals(home.getString(R.string.course_current_module_label, 6), text(home, R.id.tv_current_module))
        // The percentage shows two decimals, and 3.64% becomes 3 on the integer progress bar.
        assertEquals("3.64%", text(home, R.id.tv_current_course_progress))
        assertEquals(3, home.findViewById<ProgressBar>(R.id.course_progress_bar).progress)

        assertEquals(CourseActivity::class.java.name, clickCard(home, R.id.btnPassTheCourse).component?.className)
        assertEquals(LibraryActivity::class.java.name, clickCard(home, R.id.btnReading).component?.className)
        assertEquals(TrainingListActivity::class.java.name, clickCard(home, R.id.btnTraining).component?.className)
        assertEquals(MainMotivatorsActivity::class.java.name, clickCard(home, R.id.btnMotivators).component?.className)
        val speedTest = clickCard(home, R.id.btnTestSpeedReading)
        assertEquals(LibraryActivity::class.java.name, speedTest.component?.className)
        assertTrue(speedTest.getBooleanExtra("speed_reading_training", false))
        assertEquals(SubscriptionsActivity::class.java.name, clickCard(home, R.id.crown_btn).component?.className)
        // The crown card opens subscriptions and is visible in the test's default state.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.crown_btn).visibility)

        home.findViewById<View>(R.id.btnPromoBookRead).performClick()
        // The promo start is read from the application's shadow, not the activity's. A start from
        // a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which the next assertions check.
        val promo = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(BookDetailsActivity::class.java.name, promo.component?.className)
        assertTrue(promo.getBooleanExtra("PROMO_BOOK_KEY", false))
        assertTrue(promo.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The bundled book is passed whole as a Serializable and points at a raw resource, not a
        // file.
        val book = promo.getSerializableExtra("book") as Book
        assertEquals("Reading Faster: A Short Guide", book.title)
        assertEquals("raw_epub", book.type)
        assertEquals(R.raw.speed_reading, book.rawResId)
    }

    @Test
    fun courseProgressCountsOnlyTrainingsOfTheCurrentModule() {
        // All zeros give 0/0, the lowest title, and 0.00%.
        saveProgress(0, 0, 0, 0, 0)
        var home = home()
        assertEquals("0/0", text(home, R.id.tv_current_course_score))
        assertEquals("Novice", text(home, R.id.tv_max_score_title))
        assertEquals("0.00%", text(home, R.id.tv_current_course_progress))

        // Module 1 holds 27 trainings; the first 21 items hold 20 of them and one dialog.
        saveProgress(0, 0, 21, 150, 400)
        home = home()
        assertEquals("150/400", text(home, R.id.tv_current_course_score))
        assertEquals("1.23%", text(home, R.id.tv_current_course_progress))

        // Module index 5 is the last one, so the label reads one module left.
        saveProgress(5, 0, 0, 0, 0)
        home = home()
        assertEquals(home.getString(R.string.course_current_module_label, 1), text(home, R.id.tv_current_module))
    }

    @Test
    fun menuSharesTheStoreAddressAndOpensSettings() {
        val home = home()
        shadowOf(home).clickMenuItem(R.id.action_share)
        // Sharing wraps an ACTION_SEND in a chooser. Its text ends with the Play Store link for
        // this package.
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("https://play.google.com/store/apps/details?id=${home.packageName}"))

        // The settings item opens notification settings.
        shadowOf(home).clickMenuItem(R.id.action_settings)
        assertEquals(NotificationSettingsActivity::class.java.name,
            shadowOf(home).nextStartedActivity.component?.className)
    }
}
