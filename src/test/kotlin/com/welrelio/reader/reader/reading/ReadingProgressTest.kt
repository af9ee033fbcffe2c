/*
 * Checks that the page a reader leaves is saved as a percent and restored when the book is opened
 * again. The test covers a txt book saved through the picker, whose progress goes to its database
 * row, and an asset fragment, whose progress is read back through FragmentsFetcher. open waits for
 * more than one page, so the reader can stop on a page that is neither the first nor the last. The
 * library's fragment row is then expected to show that saved progress rounded up.
 */
package com.welrelio.reader.reader.reading

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nbsp.materialfilepicker.filter.CompositeFilter
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.readingtrainings.FontMetricsPaint
import com.welrelio.reader.reader.readingtrainings.Trainings
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.repositories.local.fetchers.FragmentsFetcher
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import com.welrelio.reader.reader.ui.reading.library.filepicker.BooksPickerActivity
import com.welrelio.reader.reader.ui.reading.library.fragments.BookFragmentsFragment
import com.welrelio.reader.reader.ui.reading.reading.ReadingActivity
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView
import com.welrelio.reader.reader.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/** Pages with real line heights (the test shadow), so the reader has several pages to leave a place on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FontMetricsPaint::class], instrumentedPackages = [Trainings.TIMERS])
class ReadingProgressTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Returns the controller rather than the activity, so the test can pause, stop and destroy the
     * reader itself.
     */
    private fun open(book: Book): ActivityController<ReadingActivity> {
        val reader = Robolectric.buildActivity(ReadingActivity::class.java, Intent(app, ReadingActivity::class.java).putExtra("book", book)).setup()
        // The current page, not only position 0, must be laid out before paging starts.
        TestBooks.waitFor { list(reader).pagesSize > 1 && list(reader).findViewHolderForAdapterPosition(list(reader).currentPage) != null }
        return reader
    }

    private fun list(reader: ActivityController<ReadingActivity>) = reader.get().findViewById<ReadingRecyclerView>(R.id.reading_list_View)

    @Test
    fun pageLeftIsSavedInTheBookRowOrPrefsAndReopensThere() {
        // Clears the cached Prefs instance, so this test does not pick up one kept in the static
        // field from an earlier application.
        Prefs.instance = null
        // the book as the picker's "Open" snackbar hands it on once the picked file is saved
        val picker = Robolectric.buildActivity(BooksPickerActivity::class.java, Intent(app, BooksPickerActivity::class.java)
            .putExtra(FilePickerActivity.ARG_FILTER, CompositeFilter(arrayListOf()))).setup().get()
        // An empty CompositeFilter accepts nothing in the listing, so the training book's file is
        // passed to onFileClicked directly.
        picker.onFileClicked(File(Trainings.book().filePath!!))
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        TestBooks.tap(picker.window.decorView.findViewById(com.google.android.material.R.id.snackbar_action))
        // The snackbar action finishes the picker with the saved book under KEY_BOOK_TO_OPEN.
        val stored = shadowOf(picker).resultIntent.getSerializableExtra(LibraryActivity.KEY_BOOK_TO_OPEN) as Book
        val fragment = FragmentsFetcher.getBookFragments(app)[0]
        for (book in listOf(stored, fragment)) {
            val reader = open(book)
            reader.get().findViewById<View>(R.id.continue_btn).performClick()
            // Each tap is followed by one second of main-looper time, so the page move has
            // finished before the next tap.
            repeat(list(reader).pagesSize / 2) { reader.get().onRightTap(); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
            val page = list(reader).currentPage
            // The percent is the one the reader stores: with 10 pages, leaving on page 4 gives 100
            // * 5 / 10 = 50.
            val percent = 100f * (page + 1) / list(reader).pagesSize
            assertTrue(page > 0 && page < list(reader).pagesSize - 1)
            Thread.sleep(600) // saves are at most one per 500 ms of the real clock
            // Closing the reader is what writes the progress that is read back below.
            reader.pause().stop().destroy()

            // Fragments of type assets are read back through FragmentsFetcher; a picked book is
            // the single row in the database.
            val saved = if (book.type == "assets") FragmentsFetcher.getBookFragments(app)[0]
                else app.dbInstance.find(Book()).single() as Book
            assertEquals(percent, saved.progress)
            // Reopening from the saved book has to land on the same page index.
            assertEquals(page, list(open(saved)).currentPage)
        }
        val library = Robolectric.buildActivity(LibraryActivity::class.java, Intent(app, LibraryActivity::class.java)).setup().get()
        ShadowLooper.idleMainLooper()
        val fragments = library.supportFragmentManager.fragments.first { it is BookFragmentsFragment }.view!!.findViewById<RecyclerView>(R.id.rvBooks)
        val shown = fragments.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.book_progress).text.toString()
        // The row shows the saved percent rounded up with ceil, in the library_book_progress_s
        // format.
        assertEquals(app.getString(R.string.library_book_progress_s, ceil(FragmentsFetcher.getBookFragments(app)[0].progress).toInt()), shown)
    }
}
