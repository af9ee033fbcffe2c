/*
 * Cuts raw text into pages that fit a sample TextView, measuring each word with its paint. Words
 * fill a line until the next one would reach pageWidth. The line then joins the page, and the page
 * closes when the next line would push it past pageHeight. State carries over between append
 * calls, so one output page can mix two input pages, and it takes the chapter id current when it
 * closes. In mirrored mode each line goes in front of the page, reversing their order, and the
 * two-argument constructor narrows pageWidth by 5 px.
 */
package com.welrelio.reader.reader.ui.reading.reading.helpers

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.StyleSpan
import android.util.Log
import android.widget.TextView

import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook.Page

import kotlin.math.ceil

class PageSplitter(
    sampleTextView: TextView
) {

    private var isMirrored: Boolean = false

    /**
     * Counts the pieces of split(" "), so an empty paragraph adds 1 and a double space adds an
     * empty word: "a  b" counts 3.
     */
    var totalWords = 0

    private var currentPage: Page? = null

    private var pageWidth: Int = sampleTextView.measuredWidth
    private var pageHeight: Int = sampleTextView.measuredHeight
    private val lineSpacingMultiplier: Float = sampleTextView.lineSpacingMultiplier
    private val textPaint: TextPaint = sampleTextView.paint

    // Finished pages as (chapter id, page text)
    private val pages = mutableListOf<Pair<String, CharSequence>>()

    private var currentLine = SpannableStringBuilder()
    private var currentPageString = SpannableStringBuilder()

    private var currentLineHeight = 0
    private var currentLineWidth = 0

    private var pageContentHeight = 0

    private var textLineHeight: Int = 0

    constructor(sampleTextView: TextView, isMirrored: Boolean) : this(sampleTextView) {
        this.isMirrored = isMirrored
        if (isMirrored) {
            pageWidth -= 5
        }
    }

    init {
        // getFontMetrics(null) returns the font's recommended line spacing in pixels. For example,
        // 40.2 × 1.2 = 48.24 rounds up to 49, which becomes the height of every line.
        textLineHeight =
            ceil((textPaint.getFontMetrics(null) * lineSpacingMultiplier)).toInt()
        Log.d("Splitter", "Line height :: ${textLineHeight}")
    }


    fun append(page: Page) {
        currentPage = page

        // Every paragraph except the last is followed by a forced line break. The last one is left
        // open, so the next append continues on the same line.
        val paragraphs = page.rawText.split("\n")

        (paragraphs.indices).forEach { index ->
            if (index < paragraphs.size - 1) {
                appendText(paragraphs[index], textPaint)
                appendNewLine()
            } else {
                appendText(paragraphs[index], textPaint)
            }
        }
    }

    private fun appendText(text: String, textPaint: TextPaint) {
        val words = text.split(" ")
        (words.indices).forEach { index ->
            if (index < words.size - 1) {
                // Every word except the last keeps its trailing space, so the gap counts in the
                // measured width.
                appendWord(words[index] + " ", textPaint)
            } else {
                appendWord(words[index], textPaint)
            }
        }
        totalWords += words.size
    }

    private fun appendNewLine() {
        // The "\n " ending marks a forced break. In mirrored mode, appendLineToPage looks for it
        // so it does not add a second break.
        currentLine.append("\n ")
        checkForPageEnd()
        appendLineToPage(textLineHeight)
    }

    private fun checkForPageEnd() {
        // The pending line's height is counted. With pageHeight 1000, 960 already used and a 49 px
        // line, the total of 1009 is over 1000, so the page closes and the line starts the next
        // page.
        if (pageContentHeight + currentLineHeight > pageHeight) {
            pages.add(Pair(currentPage?.chapterId ?: "", currentPageString))
            currentPageString = SpannableStringBuilder()
            pageContentHeight = 0
        }
    }

    private fun appendWord(wordToAppend: String, textPaint: TextPaint) {
        val wordWidth = Math.ceil(textPaint.measureText(wordToAppend).toDouble()).toInt()

        if (currentLineWidth + wordWidth >= pageWidth) {
            checkForPageEnd()
            appendLineToPage(textLineHeight)
        }

        appendTextToLine(wordToAppend, textPaint, wordWidth)
    }

    private fun appendLineToPage(lineHeight: Int) {
        if (isMirrored) {
            // A break keeps the line apart from the one below it in the text (the one before it in
            // the book), so the page's text view cannot pull a word across.
            if (currentPageString.isNotEmpty() && !currentLine.endsWith("\n ")) currentLine.append("\n")
            currentPageString.insert(0, currentLine)
        } else {
            currentPageString.append(currentLine)
        }
        // The page grows by the height of the line just flushed. The next line starts at
        // lineHeight, and appendTextToLine only ever raises it.
        pageContentHeight += currentLineHeight
        currentLine = SpannableStringBuilder()
        currentLineHeight = lineHeight
        currentLineWidth = 0
    }

    private fun appendTextToLine(
        appendedText: String,
        textPaint: TextPaint,
        textWidth: Int
    ) {
        currentLineHeight = currentLineHeight.coerceAtLeast(textLineHeight)
        currentLine.append(renderToSpannable(appendedText, textPaint))
        currentLineWidth += textWidth
    }

    fun getPages(): List<Page> {
        val resultPages = pages.map { page -> Page(page.first, page.second.toString()) }.toMutableList()

        // Works on a copy, so the splitter's own state stays unchanged and append can continue
        // after this call.
        val currentPageString = SpannableStringBuilder(this.currentPageString)

        if (pageContentHeight + currentLineHeight > pageHeight) {
            resultPages.add(Page(currentPage?.chapterId ?: "", currentPageString.toString()))
            currentPageString.clear()
        }

        // In mirrored mode the pending line goes in front, like every line before it.
        if (isMirrored) currentPageString.insert(0, if (currentPageString.isEmpty()) currentLine else "$currentLine\n")
        else currentPageString.append(currentLine)
        resultPages.add(Page(currentPage?.chapterId ?: "", currentPageString.toString()))
        return resultPages
    }

    /**
     * When the paint uses fake bold, the whole piece gets a bold StyleSpan.
     */
    private fun renderToSpannable(text: String, textPaint: TextPaint): SpannableString {
        val spannableString =
            SpannableString(text)
        if (textPaint.isFakeBoldText) {
            spannableString.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                spannableString.length,
                0
            )
        }
        return spannableString
    }

}
