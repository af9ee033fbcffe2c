/*
 * Holds a book as pages tagged with chapter ids plus a chapter list, and maps between page indices
 * and chapter titles by scanning those lists in order.
 */
package com.welrelio.reader.reader.ui.reading.reading.helpers

class ReadingBook {
    var totalWords = 0
    var pages = ArrayList<Page>()
    var chapters = ArrayList<Chapter>()
    var currentScrollPage = 0

    /**
     * Returns the index of the first page in list order whose chapter id matches, which is where
     * that chapter starts, or -1 if no page matches.
     */
    fun findPageByChapterId(chapterId: String): Int {
        for (index in pages.indices) {
            if (pages[index].chapterId == chapterId) return index
        }
        return -1
    }

    /**
     * Returns the title of the page's chapter, or a fixed message string when the index is at or
     * past the end or no chapter has that id.
     */
    fun findChapterByPage(currentPage: Int): String {
        if (currentPage >= pages.size) {
            return "Wrong page"
        }
        val chapterId = pages[currentPage].chapterId
        for (chapter in chapters) {
            if (chapter.chapterId == chapterId) {
                return chapter.title
            }
        }
        return "No chapter found"
    }

    class Page(val chapterId: String, var rawText: String)

    class Chapter(val title: String, val chapterId: String)

}
