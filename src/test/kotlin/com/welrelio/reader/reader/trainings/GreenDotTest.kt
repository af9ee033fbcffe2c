/*
 * Tests the green-dot training: the drawn dot, how the chosen duration sets the ring maximum and
 * the finish screen's minutes, the finish and settings menus, and that no timer outlives a paused
 * or destroyed screen. The duration is chosen by writing a list index to Prefs before the screen
 * is built. runToFinishScreen moves the progress counter near its end and polls in real time until
 * the screen starts the finish activity, which it then builds; shownMenu lists the toolbar items
 * that are visible.
 */
package com.welrelio.reader.reader.trainings

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.greenDotActivity.DotSettingsActivity
import com.welrelio.reader.reader.ui.component.greenDotActivity.FinishScreenActivity
import com.welrelio.reader.reader.ui.component.greenDotActivity.GreenDotActivity
import com.welrelio.reader.reader.ui.component.greenDotActivity.InfoGreenDotActivity
import com.welrelio.reader.reader.util.Prefs
import com.welrelio.reader.reader.views.GreenDotTextView
import io.netopen.hotbitmapgg.library.view.RingProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class GreenDotTest {

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun setDuration(item: Int) {
        // The value is an index into the duration choices, not minutes: the tests below pair 0
        // through 4 with 10, 15, 20, 30 and 60 minutes.
        Prefs.getInstance(RuntimeEnvironment.getApplication()).greenTimeItem = item
    }

    private fun finishMinutes(finish: FinishScreenActivity) =
        finish.findViewById<TextView>(R.id.tvDuration).text.toString().removeSuffix(" min").toInt()

    /** Sets the dot one second short of its end and opens the finish screen it starts. */
    private fun runToFinishScreen(screen: GreenDotActivity): FinishScreenActivity {
        screen.progressCount = screen.findViewById<RingProgressBar>(R.id.ringProgressBar).max - 1
        val deadline = System.currentTimeMillis() + 10_000
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity below still
        // returns it; idle(0) runs main-looper work already due on each pass.
        while (shadowOf(screen).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            idle(0)
        }
        return Robolectric.buildActivity(FinishScreenActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
    }

    /** The ids of the menu items the screen's toolbar shows. */
    private fun shownMenu(screen: android.app.Activity): List<Int> {
        // Idles first so menu work posted during setup has run before the toolbar menu is read.
        idle(0)
        val menu = screen.findViewById<Toolbar>(R.id.toolBar).menu
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }
    }

    @Test
    fun trainingFromListRunsToTheDurationAndFinishScreenRestartsIt() {
        setDuration(0)
        val screen = Robolectric.buildActivity(GreenDotActivity::class.java, 
            intentFromTrainingList(7, InfoGreenDotActivity::class.java, GreenDotActivity::class.java)).setup().get()

        val text = screen.findViewById<GreenDotTextView>(R.id.tvText)
        // Drawing into a Canvas lets Robolectric's shadow record the circle, whose centre and
        // paint colour are then checked.
        val canvas = Canvas(Bitmap.createBitmap(text.width, text.height, Bitmap.Config.ARGB_8888))
        text.draw(canvas)
        val dot = shadowOf(canvas).getDrawnCircle(0)
        assertEquals(text.width / 2f, dot.centerX)
        assertEquals(text.height / 2f, dot.centerY)
        assertEquals(ContextCompat.getColor(screen, R.color.colorGreen), dot.paint.color)

        // With index 0 the ring maximum is 600, and the finish screen must report 10 minutes,
        // which is 600 / 60.
        assertEquals(600, screen.findViewById<RingProgressBar>(R.id.ringProgressBar).max)
        val finish = runToFinishScreen(screen)
        assertTrue(screen.isFinishing)
        assertEquals(10, finishMinutes(finish))
        assertEquals(listOf(R.id.action_refresh, R.id.action_info), shownMenu(finish))

        shadowOf(finish).clickMenuItem(R.id.action_refresh)
        assertEquals(GreenDotActivity::class.java.name, shadowOf(finish).nextStartedActivity.component!!.className)
        assertTrue(finish.isFinishing)
    }

    @Test
    fun ringMaximumIsTheDurationTheFinishScreenReports() {
        val minutes = (0..4).map { item ->
            setDuration(item)
            val dot = Robolectric.buildActivity(GreenDotActivity::class.java).setup()
            val max = dot.get().findViewById<RingProgressBar>(R.id.ringProgressBar).max
            dot.pause().destroy()
            // The finish screen gets -1 as its duration extra, yet its minutes times 60 must still
            // equal the ring maximum: index 3 gives 30 min and 1800.
            val finish = Robolectric.buildActivity(FinishScreenActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), FinishScreenActivity::class.java)
                    .putExtra(GreenDotActivity.TRAINING_DURATION_IN_MINUTES, -1)).setup().get()
            assertEquals(finishMinutes(finish) * 60, max)
            finishMinutes(finish)
        }
        assertEquals(listOf(10, 15, 20, 30, 60), minutes)
    }

    @Test
    fun settingsRefreshClosesTheRunningTrainingAndStartsANewOne() {
        setDuration(0)
        val running = Robolectric.buildActivity(GreenDotActivity::class.java).setup().get()
        shadowOf(running).clickMenuItem(R.id.action_settings)
        val settings = Robolectric.buildActivity(DotSettingsActivity::class.java, shadowOf(running).nextStartedActivity).setup().get()
        assertEquals(listOf(R.id.action_refresh, R.id.action_info), shownMenu(settings))
        // Opens the duration chooser and picks its fourth entry, index 3, which gives the maximum
        // of 1800 checked below.
        settings.findViewById<View>(R.id.llDuration).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 3, 3)

        // Refresh in settings must finish the training that opened settings and start a new one
        // built with the new duration.
        shadowOf(settings).clickMenuItem(R.id.action_refresh)
        idle(10)
        assertTrue(running.isFinishing)
        val restarted = Robolectric.buildActivity(GreenDotActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals(1800, restarted.findViewById<RingProgressBar>(R.id.ringProgressBar).max)
    }

    @Test
    fun courseFinishScreenShowsNoMenu() {
        // The IS_MODULE_TRAINING extra alone changes the finish screen: a continue button shows
        // and the toolbar shows no items.
        val dot = Robolectric.buildActivity(GreenDotActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), GreenDotActivity::class.java).putExtra("IS_MODULE_TRAINING", true)).setup().get()
        val finish = runToFinishScreen(dot)
        assertEquals(View.VISIBLE, finish.findViewById<View>(R.id.btnContinue).visibility)
        assertEquals(emptyList<Int>(), shownMenu(finish))
    }

    @Test
    fun continueAfterPauseLeavesOneTimer() {
        setDuration(0)
        val controller = Robolectric.buildActivity(GreenDotActivity::class.java).setup()
        val screen = controller.get()
        controller.pause()
        // Changes the duration while paused; after resume the latest dialog's continue control is
        // pressed.
        setDuration(1)
        controller.resume()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivContinue).performClick()
        controller.pause().destroy()

        // With the screen destroyed, the counter must not move during 2.5 s of real time, so
        // continue left no timer running.
        val stopped = screen.progressCount
        Thread.sleep(2500)
        assertEquals(stopped, screen.progressCount)
    }
}
