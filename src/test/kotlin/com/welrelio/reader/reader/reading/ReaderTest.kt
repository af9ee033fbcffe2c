/*
 * Robolectric tests of ReadingActivity: a Cp1251 txt book, the promo book and the speed test
 * reached from the home screen. openReader holds off until the reading list has pages and a
 * laid-out first page, and only then do the tests read page text, speed labels or dialogs. Dialogs
 * are taken from ShadowDialog as the latest one shown, so each assertion depends on which dialog
 * the step before it opened. Results are carried between activities by hand: the settings result
 * is passed back with receiveResult.
 */
package com.welrelio.reader.reader.reading

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.readingtrainings.FontMetricsPaint
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.MainActivity
import com.welrelio.reader.reader.ui.reading.ScrollSmartProcessingLinearLayoutManager
import com.welrelio.reader.reader.ui.reading.library.BookDetailsActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import com.welrelio.reader.reader.ui.reading.library.fragments.BookFragmentsFragment
import com.welrelio.reader.reader.ui.reading.reading.ReadingActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Builds the reader from the intent. It then waits until the condition handed to
     * TestBooks.waitFor holds: at least one page exists and position 0 has a view holder.
     */
    private fun openReader(intent: Intent): ReadingActivity {
        val reader = Robolectric.buildActivity(ReadingActivity::class.java, intent).setup().get()
        TestBooks.waitFor { list(reader).pagesSize > 0 && list(reader).findViewHolderForAdapterPosition(0) != null }
        return reader
    }

    private fun list(reader: Activity) = reader.findViewById<ReadingRecyclerView>(R.id.reading_list_View)

    /**
     * Position 0 is read, so this only fits the tests below, which check the first page.
     */
    private fun pageText(reader: Activity) =
        list(reader).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.page_content)

    /**
     * Sends a single ACTION_DOWN at (1, 1) with the same down and event time. The mode dialog test
     * relies on this one event to pick the radio button.
     */
    private fun touch(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    }

    @Test
    fun readerShowsTxtBookAppliesFontSizeAndStopsUnpaidSpeed() {
        // Written as Cp1251 bytes, so the Cyrillic word only reads back correctly if the reader
        // decodes that charset.
        val file = File(app.filesDir, "two.txt").apply { writeBytes("first line\nsecond мир".toByteArray(charset("Cp1251"))) }
        val book = Book().apply { title = "two.txt"; type = "txt"; filePath = file.absolutePath }
        app.dbInstance.save(book)
        val reader = openReader(Intent(app, ReadingActivity::class.java).putExtra("book", book))

        // The page joins lines with "\n ", so the newline is followed by a space.
        assertEquals("first line\n second мир", pageText(reader).text.toString())
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.reading_intro_dialog).visibility)
        reader.findViewById<View>(R.id.continue_btn).performClick()
        val modes = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the automatic stream mode, which the speed taps below need.
        touch(modes.findViewById<View>(R.id.reading_mode_stream_auto_rb)!!)

        // Ten right taps bring the speed to 600 words/min. An eleventh tap keeps it at 600 and
        // shows the buy dialog instead.
        repeat(10) { reader.onRightTap() }
        assertEquals("600 words/min", reader.findViewById<TextView>(R.id.top_navigation_speed_tv).text.toString())
        reader.onRightTap()
        assertEquals(600, list(reader).autoReadingSpeed)
        val buy = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.dialog_buy_full_version_message), buy.findViewById<TextView>(android.R.id.message)!!.text.toString())

        shadowOf(reader).clickMenuItem(R.id.action_settings)
        // Settings is started for a result; its intent is taken from the shadow so that the same
        // request can be answered below.
        val forSettings = shadowOf(reader).nextStartedActivityForResult
        assertEquals(ReadingSettingsActivity::class.java.name, forSettings.intent.component!!.className)
        val settings = Robolectric.buildActivity(ReadingSettingsActivity::class.java, forSettings.intent).setup().get()
        settings.findViewById<View>(R.id.reading_font_size_btn).performClick()
        val sizes = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Item 4 of the font size list is "20". Choosing it sets RESULT_OK on the settings screen.
        assertEquals("20", sizes.listView.adapter.getItem(4))
        sizes.listView.performItemClick(null, 4, 4)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // The settings result is delivered by hand, because the two activities are not linked in
        // Robolectric.
        shadowOf(reader).receiveResult(forSettings.intent, Activity.RESULT_OK, shadowOf(settings).resultIntent)
        // The page is rebound after the change, so the test waits until the new holder shows size
        // 20.
        TestBooks.waitFor { list(reader).findViewHolderForAdapterPosition(0) != null && pageText(reader).textSize == 20f }
        assertEquals(20f, reader.findViewById<TextView>(R.id.imitation_page_tv).textSize)
        assertEquals(20f, pageText(reader).textSize)
    }

    @Test
    fun promoCardOpensPromoDetailsAndReadingStopsAtTheFreePart() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnPromoBookRead).performClick()
        // The promo details are started through the application context, so the intent is read
        // from the app's shadow.
        val detailsIntent = shadowOf(app).nextStartedActivity
        val details = Robolectric.buildActivity(BookDetailsActivity::class.java, detailsIntent).setup().get()
        // For the promo book, Start is hidden and a buy button is shown instead.
        assertEquals(View.GONE, details.findViewById<View>(R.id.btnStart).visibility)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.btnPromoBuy).visibility)
        assertEquals(app.getString(R.string.promo_book_title), details.findViewById<TextView>(R.id.book_title).text.toString())

        details.findViewById<View>(R.id.btnPromoRead).performClick()
        val readIntent = shadowOf(app).nextStartedActivity
        assertEquals(ReadingActivity::class.java.name, readIntent.component!!.className)
        assertTrue(readIntent.getBooleanExtra("PROMO_READING_KEY", false))
        val reader = openReader(readIntent)
        ShadowLooper.idleMainLooper()

        assertTrue(pageText(reader).text.isNotBlank())
        val layoutManager = list(reader).layoutManager as ScrollSmartProcessingLinearLayoutManager
        // Scrolling stays locked while the purchase dialog shows, and it stays locked after its
        // positive button is pressed.
        assertFalse(layoutManager.isScrollable())
        val purchase = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.purchase_dialog_message), purchase.findViewById<TextView>(android.R.id.message)!!.text.toString())
        purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(layoutManager.isScrollable())
    }

    /** A finger drawn up the list from 80% to 20% of its height, as a reader scrolls on by hand. */
    private fun swipeUp(view: View) {
        val now = SystemClock.uptimeMillis()
        val x = view.width / 2f
        // Point i lies 20 ms after the down event at 0.8 - 0.06 * i of the height, so i = 10 ends
        // at 0.2 after 200 ms.
        fun send(action: Int, i: Int) = view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20L * i, action, x, view.height * (0.8f - 0.06f * i), 0))
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, i)
        send(MotionEvent.ACTION_UP, 10)
        // Runs main-looper tasks posted within 2100 ms after the finger is lifted.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
    }

    @Test
    @Config(shadows = [FontMetricsPaint::class], instrumentedPackages = ["com.welrelio.reader.reader.ui.reading.reading.helpers"])
    fun speedTestOpensManualStreamWithoutIntroAndExitShowsAverageSpeed() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnTestSpeedReading).performClick()
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        val library = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        library.supportFragmentManager.fragments.first { it is BookFragmentsFragment }.view!!.findViewById<RecyclerView>(R.id.rvBooks)
            .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = Robolectric.buildActivity(BookDetailsActivity::class.java, shadowOf(library).nextStartedActivity).setup().get()
        details.findViewById<View>(R.id.btnStart).performClick()
        val readIntent = shadowOf(details).nextStartedActivity
        // Start on a fragment reached through the speed test button adds the
        // speed_reading_training extra.
        assertTrue(readIntent.hasExtra("speed_reading_training"))

        val reader = openReader(readIntent)
        assertEquals("The Lighthouse Keeper", reader.findViewById<TextView>(R.id.txt_toolbar_title).text.toString())
        // In speed test mode the intro is hidden and no mode dialog is opened.
        assertEquals(View.GONE, reader.findViewById<View>(R.id.reading_intro_dialog).visibility)
        assertNull(ShadowDialog.getLatestDialog())
        repeat(3) { swipeUp(list(reader)) }
        assertTrue(list(reader).avgManualReadingSpeed > 0)
        reader.onBackPressed()
        val exit = ShadowAlertDialog.getLatestAlertDialog()
        // The exit dialog's message begins with the average manual speed put into the speed format
        // string, followed by a blank line.
        assertTrue(shadowOf(exit).message.toString().startsWith(String.format(app.getString(R.string.reading_navigation_speed_s), list(reader).avgManualReadingSpeed) + "\n\n"))
    }
}
