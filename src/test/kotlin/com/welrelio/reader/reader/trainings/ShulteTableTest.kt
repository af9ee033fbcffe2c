/*
 * Robolectric tests of the Schulte table. Each test sets the grid size through the settings
 * screen's list preferences, seeds one saved result and a best score, opens the table, taps the
 * numbered cells in order, and checks the stored time, the best score and the results screen.
 * Cells are found by the number they show and get raw touch events, so a test can check the colour
 * a cell takes between press and release.
 */
package com.welrelio.reader.reader.trainings

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.view.MotionEvent
import android.view.View
import android.widget.*
import com.github.mikephil.charting.charts.LineChart
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Shulte
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.shultTable.InfoShultActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteNew.ShultTableActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteResults.ShulteResultsActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteSettings.ShulteSettingsActivity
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
class ShulteTableTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Drops the Prefs instance left by an earlier test.
     */
    @Before
    fun freshPrefs() { Prefs.instance = null }

    /**
     * Advances the main looper's clock by 1.5 s, running the tasks posted for that span, then lets
     * 250 ms of wall time pass before the first touch.
     */
    private fun startsTimer() { shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS); Thread.sleep(250) }

    /**
     * single throws unless exactly one cell shows n, so each number must appear once in the grid.
     */
    private fun cell(t: ShultTableActivity, n: Int): View {
        val gl = t.findViewById<GridLayout>(R.id.gl)
        return (0 until gl.childCount).map { gl.getChildAt(it) as TextView }.single { it.text == "$n" }
    }

    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    private fun tap(t: ShultTableActivity, n: Int) { touch(cell(t, n), MotionEvent.ACTION_DOWN); touch(cell(t, n), MotionEvent.ACTION_UP) }

    private fun bg(v: View) = (v.background as ColorDrawable).color

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Setting a ListPreference value stores it in the shared preferences, and the table activity
     * built later reads its size from there.
     */
    private fun setSize(rows: String, columns: String) {
        val s = Robolectric.buildActivity(ShulteSettingsActivity::class.java).setup().get()
        val screen = s.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        (screen.findPreference(s.getString(R.string.schulte_table_settings_row_count_preference_key)) as ListPreference).value = rows
        (screen.findPreference(s.getString(R.string.schulte_table_settings_column_count_preference_key)) as ListPreference).value = columns
    }

    /**
     * Uses the last intent the table started, so call it only after the final tap.
     */
    private fun results(t: ShultTableActivity) = Robolectric.buildActivity(ShulteResultsActivity::class.java, shadowOf(t).nextStartedActivity).setup().get()

    @Test
    fun tapsInOrderTimeTheTableAndResultsShowLastBestAndChart() {
        setSize("3", "4")
        // Same 12-cell size with time 500 and best 500, so any real run beats both.
        app.dbInstance.save(Shulte().apply { tableSize = 12; time = 500f })
        Prefs.getInstance(app).bestScore = 500f
        val list = Robolectric.buildActivity(TrainingListActivity::class.java).setup().get()
        list.findViewById<ListView>(R.id.trainingMenu).performItemClick(null, 1, 1)
        val info = Robolectric.buildActivity(InfoShultActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        info.findViewById<View>(R.id.btnStart).performClick()
        val table = Robolectric.buildActivity(ShultTableActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        startsTimer()

        // Pressing 2 before 1 is a wrong pick, and the cell is red while held; 1 then turns green
        // and the hint moves on to 2.
        touch(cell(table, 2), MotionEvent.ACTION_DOWN)
        assertEquals(Color.RED, bg(cell(table, 2)))
        touch(cell(table, 2), MotionEvent.ACTION_UP)
        touch(cell(table, 1), MotionEvent.ACTION_DOWN)
        assertEquals(table.getColor(R.color.colorGreen), bg(cell(table, 1)))
        assertEquals("Next: 2", text(table, R.id.tvNext))
        touch(cell(table, 1), MotionEvent.ACTION_UP)
        (2..12).forEach { tap(table, it) }

        val time = (app.dbInstance.find(Shulte()).last() as Shulte).time
        assertTrue(time > 0f && time < 500f)
        assertEquals(time, Prefs.getInstance(app).bestScore)
        val results = results(table)
        val shown = "0:" + String.format("%.1f", time)
        assertEquals(shown, text(results, R.id.tvTime))
        assertEquals(shown, text(results, R.id.tvBest))
        assertEquals(View.VISIBLE, results.findViewById<View>(R.id.ivBest).visibility)
        val points = results.findViewById<LineChart>(R.id.lchart).data.dataSets[0]
        // Saved times, oldest first: the seeded 500, then this run.
        assertEquals(listOf(500f, time), (0 until points.entryCount).map { points.getEntryForIndex(it).y })
    }

    @Test
    fun pauseStopsTheClockAndASlowerTimeKeepsTheBest() {
        setSize("3", "3")
        // A best of 0.05 that no real run beats, so it must stay.
        app.dbInstance.save(Shulte().apply { tableSize = 9; time = 0.05f })
        Prefs.getInstance(app).bestScore = 0.05f
        val controller = Robolectric.buildActivity(ShultTableActivity::class.java, Intent(app, ShultTableActivity::class.java)).setup()
        startsTimer()
        // The activity spends 1.5 s of wall time paused; resuming shows a dialog whose continue
        // button the test clicks before tapping.
        controller.pause()
        Thread.sleep(1500)
        controller.resume()
        val organizer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(organizer.isShowing)
        organizer.findViewById<View>(R.id.ivContinue).performClick()
        (1..9).forEach { tap(controller.get(), it) }

        val time = (app.dbInstance.find(Shulte()).last() as Shulte).time
        // Had the paused 1.5 s counted, the time would exceed 1.2.
        assertTrue("time $time", time in 0.1f..1.2f)
        assertEquals(0.05f, Prefs.getInstance(app).bestScore)
        val results = results(controller.get())
        // 0.05f formats as 0.1 with one decimal, so tvBest reads 0:0.1 where the decimal mark is a
        // dot.
        assertEquals("0:" + String.format("%.1f", 0.05f), text(results, R.id.tvBest))
        assertEquals(View.GONE, results.findViewById<View>(R.id.ivBest).visibility)
    }
}
