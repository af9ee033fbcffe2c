/*
 * Auto-reads a page by moving a cyan background span from word to word, one word every 60000
 * divided by autoReadingSpeed milliseconds, then scrolls to the next page. A Handler runs the
 * runnable, which calls highlightText. highlightText keeps the page's plain text in pageText and
 * the next word's index in currentWordId. restorePage puts that text back and resets the state.
 * resumeOrPause toggles the posting and pause only cancels it. An emergencyStop flag, set at the
 * last page, makes the next run restore the page and end.
 */
package com.welrelio.reader.reader.ui.reading.reading.helpers

import android.graphics.Color
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.widget.TextView

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.interfaces.AutoReader
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView

class WordsHighlighter(val recyclerView: ReadingRecyclerView) : AutoReader {

    private var highlighterInProcess = false
    private val highlighterHandler = Handler()
    /**
     * -10 marks that no page turn has happened yet. Being negative, it counts as unset in the
     * end-of-book check.
     */
    private var prevPage = -10
    private var pageText: CharSequence = ""
    /**
     * -1 means pageText has not been captured for the current page. Any other value is the index
     * of the next word to highlight.
     */
    private var currentWordId = -1
    private var emergencyStop = false


    private val autoHighlightRunnable: Runnable = object : Runnable {
        override fun run() {
            if (emergencyStop) {
                restorePage()
                return
            }
            highlightText()
            if (prevPage == recyclerView.currentPage) return
            highlighterHandler.postDelayed(
                this,
                (60_000 / recyclerView.autoReadingSpeed).toLong()
            )
        }
    }

    override fun isRunning(): Boolean {
        return highlighterInProcess
    }

    /**
     * Clears emergencyStop first so that a resume is not cancelled on its first run. The first
     * word appears only after one full delay.
     */
    override fun resumeOrPause() {
        Log.d("Highliter", "startOrPauseHighlighter, highlighterInProcess :: $highlighterInProcess")
        emergencyStop = false
        highlighterInProcess = !highlighterInProcess
        if (highlighterInProcess) {
            highlighterHandler.postDelayed(
                autoHighlightRunnable,
                (60_000 / recyclerView.autoReadingSpeed).toLong()
            )
        } else {
            highlighterHandler.removeCallbacks(autoHighlightRunnable)
        }
    }

    override fun stop() {
        // Removes the runnable, clears the running state and puts the plain page back at once.
        restorePage()
    }

    override fun pause() {
        highlighterInProcess = false
        highlighterHandler.removeCallbacks(autoHighlightRunnable)
    }

    /**
     * The state is reset before the view lookup, so it is reset even when the current page has no
     * bound holder. The text is put back only if highlighting had started.
     */
    private fun restorePage() {
        highlighterHandler.removeCallbacks(autoHighlightRunnable)
        emergencyStop = false
        highlighterInProcess = false
        prevPage = -10
        val holder = recyclerView.findViewHolderForAdapterPosition(recyclerView.currentPage)
        val itemView = holder?.itemView ?: return
        val contentTextView = itemView.findViewById<TextView>(R.id.page_content)
        if (currentWordId != -1) {
            currentWordId = -1
            contentTextView.text = pageText
        }
    }

    private fun highlightText() {
        val holder = recyclerView.findViewHolderForAdapterPosition(recyclerView.currentPage)
        val itemView = holder?.itemView ?: return
        val contentTextView = itemView.findViewById<TextView>(R.id.page_content)
        //load current page only once for next steps
        if (currentWordId == -1) {
            // The captured text is reused on later ticks because the TextView then holds a
            // highlighted copy.
            pageText = contentTextView.text
            currentWordId = 0
        }
        //highlight each word on current page subsequently
        val lastWordIndex = pageText.split(" ").size - 1
        var currentWord = pageText.split(" ").getOrElse(currentWordId) { "" }
        // Splitting on single spaces leaves empty entries for doubled spaces, and entries that are
        // only line breaks. These are skipped, but never beyond the last word.
        while (currentWord.replace("\n", "").length < 1 && currentWordId < lastWordIndex) {
            currentWord = pageText.split(" ")[++currentWordId]
        }
        if (currentWordId > lastWordIndex) {
            contentTextView.text = pageText
            Log.d("WordsHighlighter", "Limit reached. Save current page :: ${recyclerView.currentPage}")
            // On the last page, the highlighter ends instead of scrolling when no earlier turn
            // happened (prevPage negative) or the last turn was within the final three pages.
            if (recyclerView.pagesSize - 1 == recyclerView.currentPage &&
                (prevPage + 3 >= recyclerView.pagesSize || prevPage < 0)
            ) {
                emergencyStop = true
                return
            }
            prevPage = recyclerView.currentPage - 1
            recyclerView.scrollToPage(recyclerView.currentPage + 1)
            currentWordId = -1
            return
        }
        var stringToHighLightStartIndex = 0
        val words = pageText.split(" ")
        // The start is the sum of the earlier word lengths plus one per space. For example, "a",
        // "", "bc" put index 2 at 2+1+0 = 3 in "a  bc".
        for (i in 0 until currentWordId) {
            stringToHighLightStartIndex += words[i].length + 1
        }
        // It is rebuilt from the plain pageText on each tick, so only the current word carries the
        // span.
        val renderedText: SpannableStringBuilder = SpannableStringBuilder(pageText)
        renderedText.setSpan(
            BackgroundColorSpan(Color.CYAN),
            stringToHighLightStartIndex,
            stringToHighLightStartIndex + currentWord.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        currentWordId++
        contentTextView.text = renderedText
    }
}
