/*
 * Robolectric tests that drive the library screens: the home screen's reading button, the two book
 * lists, book details, the file picker and the picker's result back to the library. Each test
 * starts from real activities and reads the next started Intent from the shadow to follow control
 * from screen to screen. Books are seeded through app.dbInstance and Prefs before a screen is
 * built, since the lists are filled when the activity is set up. The picker test writes its files
 * into external storage first, then checks both the snackbar texts and the rows left in the
 * database.
 */
package com.welrelio.reader.reader.reading

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nbsp.materialfilepicker.filter.CompositeFilter
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.MainActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.shuffledLetters.ShuffledLettersReadingActivity
import com.welrelio.reader.reader.ui.reading.library.BookDetailsActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import com.welrelio.reader.reader.ui.reading.library.filepicker.BooksPickerActivity
import com.welrelio.reader.reader.ui.reading.library.fragments.BookFragmentsFragment
import com.welrelio.reader.reader.ui.reading.library.fragments.MyBooksFragment
import com.welrelio.reader.reader.ui.reading.reading.ReadingActivity
import com.welrelio.reader.reader.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Builds the home screen and clicks its reading button. It then opens LibraryActivity with the
     * Intent that click started and idles the main looper so the fragments' lists are bound.
     */
    private fun openLibrary(): LibraryActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnReading).performClick()
        // Runs main-looper tasks posted within the next 400 ms, so a start posted by the click has
        // happened before nextStartedActivity is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        val intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(LibraryActivity::class.java, intent).setup().get()
            .also { ShadowLooper.idleMainLooper() }
    }

    /**
     * Finds the first attached fragment of the given class and returns its rvBooks list. It throws
     * if that fragment has no view yet.
     */
    private fun list(library: LibraryActivity, type: Class<*>): RecyclerView =
        library.supportFragmentManager.fragments.first { type.isInstance(it) }.view!!.findViewById(R.id.rvBooks)

    /**
     * Needs the row to be laid out already; otherwise the !! throws.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun pickerIntent(library: LibraryActivity): Intent {
        // The add button is clicked with the read permission already granted, so the click can go
        // on to start the picker instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        library.supportFragmentManager.fragments.first { it is MyBooksFragment }.view!!
            .findViewById<View>(R.id.btnAddBook).performClick()
        return shadowOf(library).nextStartedActivity
    }

    @Test
    fun libraryListsBooksAndFragmentsAndOpensDetailsAndPicker() {
        // A stored progress of 12.1 is expected to show as 13%, rounded up, as ReadingProgressTest
        // also computes with ceil.
        app.dbInstance.save(Book().apply { title = "Stored"; type = "txt"; filePath = "/sdcard/stored.txt"; progress = 12.1f })
        // The fragment progress saved under 2 is the one asserted on row 1 below.
        Prefs.getInstance(app).setFragmentProgress(2, 40f)
        val library = openLibrary()

        val books = list(library, MyBooksFragment::class.java)
        assertEquals(1, books.adapter!!.itemCount)
        assertEquals("Stored", row(books, 0).findViewById<TextView>(R.id.book_title).text.toString())
        assertEquals("Read: 13%", row(books, 0).findViewById<TextView>(R.id.book_progress).text.toString())
        val fragments = list(library, BookFragmentsFragment::class.java)
        assertEquals(7, fragments.adapter!!.itemCount)
        assertEquals("How the Eyes Read", row(fragments, 1).findViewById<TextView>(R.id.book_title).text.toString())
        assertEquals("Read: 40%", row(fragments, 1).findViewById<TextView>(R.id.book_progress).text.toString())

        row(fragments, 1).performClick()
        val details = shadowOf(library).nextStartedActivity
        assertEquals(BookDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("How the Eyes Read", (details.getSerializableExtra("book") as Book).title)
        // A next_activity of -1 is what the details screen gets from a fragment row; the details
        // test shows that -1 leads to the plain reader.
        assertEquals(-1, details.getIntExtra("next_activity", 0))

        val picker = pickerIntent(library)
        assertEquals(BooksPickerActivity::class.java.name, picker.component!!.className)
        val filter = picker.getSerializableExtra(FilePickerActivity.ARG_FILTER) as CompositeFilter
        // The extension check ignores case, so "b.EPUB" passes, while pdf is filtered out.
        listOf("a.txt", "b.EPUB", "c.fb2", "d.zip").forEach { assertTrue(it, filter.accept(File(it))) }
        assertFalse(filter.accept(File("e.pdf")))

        val picked = Book().apply { title = "Picked"; type = "txt" }
        // Feeding the picker's result back makes the library start the next screen with the picked
        // book as its "book" extra.
        shadowOf(library).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(LibraryActivity.KEY_BOOK_TO_OPEN, picked))
        assertEquals("Picked", (shadowOf(library).nextStartedActivity.getSerializableExtra("book") as Book).title)
    }

    @Test
    fun pickerSavesTxtAndEpubAndRefusesTheRest() {
        val root = Environment.getExternalStorageDirectory()
        // mkdirs makes sure the storage root exists before the first file is written into it.
        File(root, "story.txt").apply { parentFile?.mkdirs(); writeText("Once upon a time") }
        TestBooks.epub(File(root, "tale.epub"), "A Tale", "Ann Writer", "en")
        File(root, "old.fb2").writeText("<FictionBook/>")
        File(root, "notes.pdf").writeText("%PDF")
        val library = openLibrary()
        val picker = Robolectric.buildActivity(BooksPickerActivity::class.java, pickerIntent(library)).setup().get()
        ShadowLooper.idleMainLooper()
        val files = TestBooks.texts(picker.findViewById(R.id.container), android.R.id.text1)
        // The list is sorted by name, and notes.pdf is left out by the filter the library handed
        // to the picker.
        assertEquals(listOf("old.fb2", "story.txt", "tale.epub"), files)

        fun click(name: String): List<String> {
            (picker.findViewById<android.view.ViewGroup>(R.id.container).getChildAt(0) as ListView).performItemClick(null, files.indexOf(name), 0)
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            return TestBooks.snackbarTexts(picker)
        }
        assertTrue(click("story.txt").contains("The book was added to your library"))
        // A second click on the same file is refused as a duplicate, so it adds no second row.
        assertTrue(click("story.txt").contains("This book is already in your library"))
        assertTrue(click("tale.epub").contains("The book was added to your library"))
        // fb2 is shown by the filter, yet saving it fails.
        assertTrue(click("old.fb2").contains("The book could not be added"))
        // The pdf is not listed, so it is handed to onFileClicked directly.
        picker.onFileClicked(File(root, "notes.pdf"))
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertTrue(TestBooks.snackbarTexts(picker).contains("This file format is not supported"))

        val saved = app.dbInstance.find(Book()).map { it as Book }
        // Only the two accepted files are saved: the txt under its file name, the epub under the
        // title from its metadata.
        assertEquals(listOf("story.txt", "A Tale"), saved.map { it.title })
        assertEquals(listOf("epub", "Ann Writer", "en", File(root, "tale.epub").absolutePath),
            listOf(saved[1].type, saved[1].author, saved[1].language, saved[1].filePath))
    }

    @Test
    fun detailsShowNonEmptyRowsAndStartOpensReaderOrTraining() {
        val book = Book().apply { title = "Stored"; type = "txt"; filePath = "/sdcard/stored.txt" }
        val intent = Intent(app, BookDetailsActivity::class.java).putExtra("book", book).putExtra("next_activity", -1)
        val details = Robolectric.buildActivity(BookDetailsActivity::class.java, intent).setup().get()
        assertEquals("Stored", details.findViewById<TextView>(R.id.book_title).text.toString())
        assertEquals("/sdcard/stored.txt", details.findViewById<TextView>(R.id.book_path).text.toString())
        // The author and language rows are hidden when the book has no value for them.
        assertEquals(View.GONE, details.findViewById<View>(R.id.book_author_container).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.book_language_container).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.btnPromoRead).visibility)

        details.findViewById<View>(R.id.btnStart).performClick()
        val reader = shadowOf(details).nextStartedActivity
        assertEquals(ReadingActivity::class.java.name, reader.component!!.className)
        assertEquals("Stored", (reader.getSerializableExtra("book") as Book).title)

        // The same book with next_activity 3 starts the shuffled-letters training instead of the
        // reader.
        val training = Robolectric.buildActivity(BookDetailsActivity::class.java, Intent(intent).putExtra("next_activity", 3)).setup().get()
        training.findViewById<View>(R.id.btnStart).performClick()
        assertEquals(ShuffledLettersReadingActivity::class.java.name, shadowOf(training).nextStartedActivity.component!!.className)
    }

    @Test
    fun rowsShowTheirOwnCoverOrLetterAndThePickerBearsMovedAndBrokenEpubs() {
        app.dbInstance.save(Book().apply { title = "Covered"; type = "txt"; filePath = "/sdcard/a.txt"; coverAsBytes = "cover".toByteArray() })
        app.dbInstance.save(Book().apply { title = "Plain"; type = "txt"; filePath = "/sdcard/b.txt" })
        app.dbInstance.save(Book().apply { title = "Moved"; type = "epub"; filePath = "/sdcard/gone.epub" })
        val library = openLibrary()
        val books = list(library, MyBooksFragment::class.java)
        val adapter = books.adapter as com.welrelio.reader.reader.ui.reading.library.adapters.BooksAdapter
        // One holder is bound to rows 0 and 1 in turn, so each bind has to set the letter's
        // visibility again rather than keep the last row's state.
        val holder = adapter.onCreateViewHolder(books, 0)
        val letter = holder.itemView.findViewById<View>(R.id.book_icon_letter)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.GONE, letter.visibility)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, letter.visibility)
        // With invalid image data refused, the "cover" bytes no longer decode, and row 0 falls
        // back to the letter.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, letter.visibility)

        val root = Environment.getExternalStorageDirectory()
        // The file is plain text, not a zip archive, so the epub cannot be read.
        File(root, "broken.epub").apply { parentFile?.mkdirs(); writeText("not a zip") }
        val picker = Robolectric.buildActivity(BooksPickerActivity::class.java, pickerIntent(library)).setup().get()
        picker.onFileClicked(File(root, "broken.epub"))
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertTrue(TestBooks.snackbarTexts(picker).contains("The book could not be added"))
        // The failed epub adds no row, and the "Moved" row stays even though its file does not
        // exist.
        assertEquals(listOf("Covered", "Plain", "Moved"), app.dbInstance.find(Book()).map { (it as Book).title })
    }
}
