/*
 * Unit-level tests of the reading pieces, run without going through the reader screen: BookParser
 * for txt, epub, asset and promo books, SpeedCalculator averaging, PageSplitter line filling,
 * restoring a page from a percent, and the promo limit in ReadingPresenter. BookParser and
 * ReadingPresenter come from Koin, the others are built directly. Each test feeds exact numbers
 * and checks the page, chapter or call list that follows from them.
 */
package com.welrelio.reader.reader.reading

import android.app.Activity
import android.graphics.Paint
import android.text.TextPaint
import android.view.View
import android.widget.TextView
import com.welrelio.reader.reader.presentation.ReadingPresenter
import com.welrelio.reader.reader.repositories.PromoBookDataSource
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.ui.reading.ScrollSmartProcessingLinearLayoutManager
import com.welrelio.reader.reader.ui.reading.reading.adapters.ReadingAdapter
import com.welrelio.reader.reader.ui.reading.reading.helpers.BookParser
import com.welrelio.reader.reader.ui.reading.reading.helpers.PageSplitter
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook
import com.welrelio.reader.reader.ui.reading.reading.helpers.SpeedCalculator
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReadingRulesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun bookParserReadsTxtEpubFragmentsAndTheEncryptedPromoBook() {
        val parser = KoinJavaComponent.get(BookParser::class.java)
        val txt = File(app.filesDir, "lines.txt").apply { writeBytes("один\ntwo\n\nthree".toByteArray(charset("Cp1251"))) }
        // A txt book becomes one page holding the whole decoded text, and one chapter named after
        // the book with id "0".
        val txtBook = parser.retrieveBook(Book().apply { title = "Lines"; type = "txt"; filePath = txt.absolutePath })
        assertEquals(listOf("один\ntwo\n\nthree"), txtBook.pages.map { it.rawText })
        assertEquals(listOf("Lines" to "0"), txtBook.chapters.map { it.title to it.chapterId })
        val empty = File(app.filesDir, "empty.txt").apply { writeText("") }
        val emptyBook = parser.retrieveBook(Book().apply { title = "Empty"; type = "txt"; filePath = empty.absolutePath })
        // An empty file gives no pages but still one chapter.
        assertEquals(0 to 1, emptyBook.pages.size to emptyBook.chapters.size)

        val epub = TestBooks.epub(File(app.filesDir, "tale.epub"), "A Tale", "Ann", "en")
        val epubBook = parser.retrieveBook(Book().apply { title = "A Tale"; type = "epub"; filePath = epub.absolutePath })
        // A nested chapter's title begins with a tab, and each page carries the id of its chapter.
        assertEquals(listOf("Opening" to "c1", "\tInner" to "c2"), epubBook.chapters.map { it.title to it.chapterId })
        assertEquals(listOf("c1", "c2"), epubBook.pages.map { it.chapterId })
        assertTrue(epubBook.pages[1].rawText.trim().endsWith("The inner words."))
        assertEquals(0, epubBook.findPageByChapterId("c1"))
        assertEquals("\tInner", epubBook.findChapterByPage(1))

        // An asset fragment is read from its rawText, not from a file.
        val fragment = parser.retrieveBook(Book().apply { title = "F"; type = "assets"; rawText = "Some words" })
        assertEquals(listOf("Some words"), fragment.pages.map { it.rawText })

        val promo = parser.retrieveBook(PromoBookDataSource(app).getPromoBook())
        assertTrue(promo.chapters.isNotEmpty())
        // Each page of the promo book must point at a chapter that exists.
        assertTrue(promo.pages.isNotEmpty() && promo.pages.all { page -> promo.chapters.any { it.chapterId == page.chapterId } })
    }

    @Test
    fun speedCalculatorAveragesTheNewestThirtySamples() {
        val calculator = SpeedCalculator().apply { init(100, 1000, null) }
        // 100 words on a 1000 px page: 100 px in a sample is 10 words, 300 a minute
        (0..30).forEach { calculator.lastTimeStamp = 0; calculator.onScrollPositionChange(1 + 100 * it) }
        assertEquals(300, calculator.getAvgSpeed())
    }

    @Test
    fun pageSplitterWrapsWordsAndFillsPagesByLineHeight() {
        // A page view whose font gives 10 px lines and 10 px per character.
        fun sample(): TextView {
            // 10 px lines on a 35 px high view leave room for three lines a page.
            val linePaint: TextPaint? = object : TextPaint() {
                override fun getFontMetrics(metrics: Paint.FontMetrics?): Float = 10f
                override fun measureText(text: String): Float = text.length * 10f
            }
            return object : TextView(app) {
                override fun getPaint(): TextPaint = linePaint ?: super.getPaint()
            }.apply {
                measure(View.MeasureSpec.makeMeasureSpec(105, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(35, View.MeasureSpec.EXACTLY))
            }
        }
        val splitter = PageSplitter(sample())
        splitter.append(ReadingBook.Page("c1", "aaaa bbbb cccc\nw2\nw3"))
        // The first page takes three lines, the last one empty, and "w3" goes to the next page.
        // The five words are aaaa, bbbb, cccc, w2 and w3.
        assertEquals(listOf("aaaa bbbb cccc\n w2\n ", "w3"), splitter.getPages().map { it.rawText })
        assertEquals(listOf("c1", "c1"), splitter.getPages().map { it.chapterId })
        assertEquals(5, splitter.totalWords)

        val mirrored = PageSplitter(sample(), true)
        mirrored.append(ReadingBook.Page("c1", "w1\nw2\nw3\nw4"))
        // In mirrored mode the lines of each page are put in reverse order.
        assertEquals(listOf("w3\n w2\n w1\n ", "w4"), mirrored.getPages().map { it.rawText })
    }

    @Test
    fun restoredProgressOpensThePageItWasSavedOn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = ReadingRecyclerView(activity)
        list.layoutManager = ScrollSmartProcessingLinearLayoutManager(activity) {}
        val adapter = ReadingAdapter {}
        list.adapter = adapter
        activity.setContentView(list)
        // 16 words over 8 pages give the 2 words per page checked at the end.
        val book = ReadingBook().apply { (1..8).forEach { pages.add(ReadingBook.Page("0", "page $it")) }; totalWords = 16 }
        adapter.update(book.pages)
        // ReadingActivity saves 100 * (page + 1) / pages: page 1 of 8 is 25 %, page 3 is 50 %.
        listOf(25f to 1, 50f to 3, 0f to 0, 100f to 7, 120f to 7).forEach { (percent, page) ->
            list.initAndRestoreProgress(percent, 100, book, null)
            assertEquals("$percent %", page, list.currentPage)
            // Lets the scroll from each restore settle before the next percent is applied.
            ShadowLooper.idleMainLooper()
        }
        assertEquals(2, list.wordsPerPage)
    }

    @Test
    fun promoReadingStopsForwardScrollingPastThirtyPercent() {
        val calls = mutableListOf<String>()
        val presenter = KoinJavaComponent.get(ReadingPresenter::class.java)
        presenter.attach(object : ReadingPresenter.ReadingView {
            override fun getActivity(): Activity? = null
            override fun scrollTo(page: Int) { calls += "scroll $page" }
            override fun enableForwardScrolling() { calls += "enable" }
            override fun disableForwardScrolling() { calls += "disable" }
            override fun closeDialogs() { calls += "close" }
            override fun showPurchaseDialog() { calls += "dialog" }
        })
        presenter.isPromoReading = true
        // Progress up to 30, and also infinity, causes no call; 30.5 locks forward scrolling and
        // shows the purchase dialog.
        presenter.onIncreaseReadingProgress(30f)
        presenter.onIncreaseReadingProgress(Float.POSITIVE_INFINITY)
        assertEquals(emptyList<String>(), calls)
        presenter.onIncreaseReadingProgress(30.5f)
        assertEquals(listOf("disable", "dialog"), calls)
        calls.clear()
        // A forced scroll to a page at 20 % unlocks and scrolls to it. One at 40 % locks again and
        // shows the dialog without scrolling.
        presenter.onForceScroll(5, 20f)
        presenter.onForceScroll(9, 40f)
        assertEquals(listOf("enable", "scroll 5", "disable", "dialog"), calls)
        calls.clear()
        presenter.onPromoDialogOkClick()
        assertEquals(listOf("close"), calls)

        presenter.isPromoReading = false
        // Once promo reading is off, no limit applies, so a forced scroll at 90 % is carried out.
        presenter.onIncreaseReadingProgress(90f)
        presenter.onForceScroll(9, 90f)
        assertEquals(listOf("close", "enable", "scroll 9"), calls)
    }
}
