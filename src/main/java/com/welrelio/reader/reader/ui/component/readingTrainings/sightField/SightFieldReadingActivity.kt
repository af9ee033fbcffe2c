/*
 * Runs a sight-field training that hides the page list and shows the current page's text as blocks
 * of a chosen number of words, one block at a time. A center tap starts or stops a Handler loop in
 * which wordsDisplayRunnable draws a block and reposts itself after a delay scaled to block size
 * and reading speed. displayWordsInBlock walks the page's words with currentWordsOffset, scrolls
 * the hidden list to the next page when a page runs out, and stops the loop on the last page.
 * Block size is kept in prefs as size minus one and can change from the plus and minus buttons or
 * the settings screen, each of which redraws the current block.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.sightField

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.GestureDetector
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.reading.helpers.GestureListener
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView

open class SightFieldReadingActivity : BaseReadingTrainingActivity() {
    override val showReadingModesBtn: Boolean
        get() = false
    override val showTrueSightModesBtn: Boolean
        get() = false
    override val trainingId: Int
        get() = 5
    override val textModification: (ReadingBook) -> Unit
        get() = {}
    override val maxTrainingHours: Int
        get() = 50
    override val infoStringId: Int
        get() = R.string.sight_field_description
    override val titleStringId: Int
        get() = R.string.sight_field_toolbar_label

    /**
     * Block size in words, kept between 1 and 40 by the plus and minus buttons.
     */
    private var wordsInBlock = 1
    /**
     * Index of the next word to show in the current page's word list.
     */
    private var currentWordsOffset = 0
    // Where the block on screen starts, so a preview can draw that block again.
    private var blockStartOffset = 0
    /**
     * The runnable reposts only while this differs from the list's current page; -10 matches no
     * page, so the first run is never stopped by it.
     */
    private var prevPage = -10
    private var handler = Handler()
    protected var isInProgress = false
    /**
     * Set when the last page runs out, and cleared again on the next start from a center tap.
     */
    private var emergencyStop = false
    private val wordsDisplayRunnable = object : Runnable {
        override fun run() {
            displayWordsInBlock()
            // The loop ends, and isInProgress is cleared, once prevPage matches the current page
            // or the end was reached, so the next tap starts it afresh.
            if (prevPage != reading_list_View.currentPage && !emergencyStop) {
                handler.postDelayed(this, getCurrentDelay())
            } else {
                isInProgress = false
            }
        }
    }

    private val reading_list_View: ReadingRecyclerView
        get() = findViewById(R.id.reading_list_View)
    private val words_block_container: RelativeLayout
        get() = findViewById(R.id.words_block_container)
    private val words_count_container: LinearLayout
        get() = findViewById(R.id.words_count_container)
    private val words_left_block_tv: TextView
        get() = findViewById(R.id.words_left_block_tv)
    private val words_count_tv: TextView
        get() = findViewById(R.id.words_count_tv)
    private val add_words_count_btn: ImageView
        get() = findViewById(R.id.add_words_count_btn)
    private val remove_words_count_btn: ImageView
        get() = findViewById(R.id.remove_words_count_btn)

    // Time a whole block stays on screen, based on the words-per-minute speed
    private fun getCurrentDelay() = 60000L / reading_list_View.autoReadingSpeed * wordsInBlock

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentMode = READING_MODE_STREAM_AUTO
        // The preference stores the block size minus one
        wordsInBlock = prefs!!.wordsInBlock + 1
        words_block_container.visibility = View.VISIBLE
        reading_list_View.visibility = View.INVISIBLE
        words_count_container.visibility = View.VISIBLE
        displayWordsCount()
    }

    override fun initListView() {
        super.initListView()
        // Raises the auto-reading speed cap to 5000, and that speed is the divisor in
        // getCurrentDelay.
        reading_list_View.setAutoReadingMaxSpeed(5000)
        // Deferred through the text view's message queue until after the current setup pass.
        words_left_block_tv.post {
            val detector =
                GestureDetector(this, GestureListener(words_block_container, this))

            val touchListener = View.OnTouchListener { _, event ->
                detector.onTouchEvent(event)
                // Returning false leaves the touch unconsumed, so the container still handles it
                // after the detector has seen it.
                false
            }
            words_block_container.setOnTouchListener(touchListener)
        }
        add_words_count_btn.setOnClickListener { addWordsCount() }
        remove_words_count_btn.setOnClickListener { removeWordsCount() }
    }

    private fun addWordsCount() {
        // Capped at 40 to match the 40 choices in the settings dialog; the stored value is one
        // less.
        if (wordsInBlock < 40) wordsInBlock++
        prefs?.wordsInBlock = wordsInBlock - 1
        displayWordsPreview()
        displayWordsCount()
    }

    private fun removeWordsCount() {
        if (wordsInBlock > 1) wordsInBlock--
        prefs?.wordsInBlock = wordsInBlock - 1
        displayWordsPreview()
        displayWordsCount()
    }

    private fun displayWordsCount() {
        words_count_tv.text = String.format(getString(R.string.words_s), wordsInBlock)
    }


    override fun updateView() {
        super.updateView()

        val fontSize = getFontSize()
        words_left_block_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
    }

    override fun onBookRetrieved() {
        super.onBookRetrieved()
        // Shows the first block 200 ms after the book loads, without starting the loop.
        reading_list_View.postDelayed({ displayWordsInBlock() }, 200)
    }

    // Shows the next block of words, moving on to the following page when the current one runs out
    private fun displayWordsInBlock() {
        if (readingBook.pages.size == 0) return
        var words = readingBook.pages[reading_list_View.currentPage].rawText.replace("\n", "").split(" ")
        if (words.isEmpty()) return
        // Blanks the view before the new block is built.
        displayWordsInBlock("")
        blockStartOffset = currentWordsOffset
        val text = StringBuilder()
        var wordsCount = wordsInBlock
        while (wordsCount > 0) {
            if (currentWordsOffset < words.size) {
                val word = words[currentWordsOffset++]
                // Empty strings from repeated spaces are skipped without counting toward the block
                // size.
                if (word.isEmpty()) continue
                // When the subclass hook rejects a word, the offset steps back so that word starts
                // the next block.
                if (canAddMoreWords(word + " ")) text.append(word + " ") else {
                    currentWordsOffset--
                    break
                }
                wordsCount--
            } else if (reading_list_View.pagesSize - 1 == reading_list_View.currentPage && (prevPage + 3 >= reading_list_View.pagesSize || prevPage < 0)) {
                handler.removeCallbacks(wordsDisplayRunnable)
                emergencyStop = true
                break
            } else {
                // prevPage becomes one below the page being left, so it no longer equals that
                // page.
                prevPage = reading_list_View.currentPage - 1
                currentWordsOffset = 0
                if (reading_list_View.currentPage + 1 < readingBook.pages.size) {
                    words = readingBook.pages[reading_list_View.currentPage + 1].rawText.split(" ")
                    reading_list_View.scrollToPage(reading_list_View.currentPage + 1)
                } else break
            }
        }
        // When no word was gathered, as at the end of the book, the end message is shown instead.
        if (text.isEmpty()) {
            text.append(getString(R.string.the_end))
        }
        displayWordsInBlock(text.toString())
    }

    // Redraws the current block without advancing the reading position
    private fun displayWordsPreview() {
        // Drawn again from the start of the block on screen, so a block-size change resizes that
        // block and the next one follows it.
        currentWordsOffset = blockStartOffset
        displayWordsInBlock()
    }

    protected open fun displayWordsInBlock(words: String) {
        words_left_block_tv.text = words
    }

    override fun onDoubleTap() {
        super.onDoubleTap()
        pauseDisplayWords()
    }

    override fun onCenterTap() {
        // Taps start or stop the loop only while navigation is hidden.
        if (!navigationIsVisible) startOrStopDisplayWords()
    }

    private fun startOrStopDisplayWords() {
        // Cleared on every toggle so a run that reached the last page can be started again.
        emergencyStop = false
        if (isInProgress) {
            handler.removeCallbacks(wordsDisplayRunnable)
            isInProgress = false
            pauseTimer()
        } else {
            // The first block waits one full delay; at 300 words per minute and 3 words, 60000 /
            // 300 * 3 = 600 ms.
            handler.postDelayed(wordsDisplayRunnable, getCurrentDelay())
            isInProgress = true
            resumeTimer()
        }
    }

    /**
     * Hook for subclasses to refuse a word; here every word is accepted.
     */
    protected open fun canAddMoreWords(word: String): Boolean {
        return true
    }

    protected open fun pauseDisplayWords() {
        handler.removeCallbacks(wordsDisplayRunnable)
        isInProgress = false
    }

    override fun onMenuSettingsClick() {
        val intent = Intent(this, SightFieldSettingsActivity::class.java)
        startActivityForResult(intent, ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS)
    }

    override fun onExitDialogOpen() {
        pauseDisplayWords()
    }

    override fun onPause() {
        super.onPause()
        pauseDisplayWords()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null && data.hasExtra("words_in_block")) {
            // The extra holds block size minus one, so 0 gives a one-word block.
            wordsInBlock = data.getIntExtra("words_in_block", 0) + 1
            displayWordsPreview()
            displayWordsCount()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pausing means the restored screen starts stopped, while the three saved values let
        // reading resume at the same place.
        pauseDisplayWords()
        outState.putInt("wordsInBlock", wordsInBlock)
        outState.putInt("currentWordsOffset", currentWordsOffset)
        outState.putInt("prevPage", prevPage)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // Defaults match the fields' starting values.
        wordsInBlock = savedInstanceState?.getInt("wordsInBlock", 1) ?: 1
        currentWordsOffset = savedInstanceState?.getInt("currentWordsOffset", 0) ?: 0
        prevPage = savedInstanceState?.getInt("prevPage", -10) ?: -10
    }
}
