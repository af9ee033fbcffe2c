/*
 * Turns a stored Book into a ReadingBook of chapters and pages, choosing a loader by the book's
 * type; a null book or an unlisted type gives an empty ReadingBook. Plain text, from a file or a
 * raw resource, becomes one page with chapter id "0". An EPUB, from a file or a raw resource, is
 * parsed with epublib: chapters come from the table-of-contents tree and pages from each
 * resource's HTML reduced to plain text. Raw resources pass through rawWrapper.read with the
 * secret key before they are parsed.
 */
package com.welrelio.reader.reader.ui.reading.reading.helpers

import android.text.Html
import android.util.Log

import com.welrelio.reader.reader.presentation.BookType
import com.welrelio.reader.reader.presentation.toTypeEnum
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.ui.component.getAppContext
import com.welrelio.reader.reader.util.RawResourceWrapper

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.charset.Charset

import javax.crypto.SecretKey

import nl.siegmann.epublib.domain.TOCReference
import nl.siegmann.epublib.epub.EpubReader

class BookParser(
    private val key: SecretKey,
    private val rawWrapper: RawResourceWrapper
) {

    /**
     * Cp1251 is Java's name for the Windows Cyrillic code page. Both text loaders decode with it,
     * whatever the source's real encoding.
     */
    private val charset: Charset = Charset.forName("Cp1251")

    fun retrieveBook(book: Book?): ReadingBook {
        return book?.run {
            when (toTypeEnum()) {
                BookType.EPUB -> {
                    prepareEpubBook(book)
                }
                BookType.TXT -> {
                    prepareTextBook(book)
                }
                BookType.ASSETS -> {
                    prepareFragmentBook(book)
                }
                BookType.RAW -> {
                    prepareRawEpubBook(book)
                }
                BookType.RAW_TXT -> {
                    prepareRawTxtBook(book)
                }
                else -> {
                    ReadingBook()
                }
            }
        } ?: ReadingBook()
    }

    /**
     * Books of the assets type carry their text in rawText, so no file is read. The chapter and
     * the page share id "0".
     */
    private fun prepareFragmentBook(book: Book): ReadingBook {
        return ReadingBook().apply {
            chapters.add(ReadingBook.Chapter(book.title, "0"))
            pages.add(ReadingBook.Page("0", book.rawText))
        }
    }

    /**
     * The stream is closed when useLines in readFromBufferedReader finishes. If the file is
     * missing, FileInputStream throws, and the exception leaves retrieveBook.
     */
    private fun prepareTextBook(book: Book): ReadingBook {
        val file = File(book.filePath)
        val inputStream = FileInputStream(file)
        val bufferedReader =
            inputStream.bufferedReader(charset)
        return readFromBufferedReader(bufferedReader, book.title)
    }

    private fun prepareRawTxtBook(book: Book): ReadingBook {
        val inputStream =
            getAppContext().resources.openRawResource(book.rawResId)
        val decryptedStream = rawWrapper.read(inputStream, key)
        val bufferedReader =
            decryptedStream.bufferedReader(charset)
        return readFromBufferedReader(bufferedReader, book.title)
    }

    /**
     * The lines of the text, joined by line breaks, become one page under chapter id "0", with one
     * chapter entry named after the title. useLines closes the reader once it has been read. An
     * empty source gives no pages but still one chapter.
     */
    private fun readFromBufferedReader(
        bufferedReader: BufferedReader,
        title: String
    ): ReadingBook {
        val book = ReadingBook()

        val pageStrings = mutableListOf<String>()

        bufferedReader.useLines { lines ->
            lines.forEach { line ->
                pageStrings.add(line)
            }
        }

        if (pageStrings.isNotEmpty()) book.pages.add(ReadingBook.Page("0", pageStrings.joinToString("\n")))

        book.chapters.add(ReadingBook.Chapter(title, "0"))
        return book
    }

    private fun prepareEpubBook(book: Book): ReadingBook {
        // When a converted copy's path is set, that copy is read instead of the original file.
        val filePath = book.convertedFilePath ?: book.filePath
        val file = File(filePath)
        val inputStream = FileInputStream(file)
        // use closes the stream even if epublib throws while parsing.
        return inputStream.use { prepareEpubFromStream(it) }
    }

    private fun prepareRawEpubBook(book: Book): ReadingBook {
        val inputStream =
            getAppContext().resources.openRawResource(book.rawResId)
        val decryptedStream = rawWrapper.read(inputStream, key)

        return decryptedStream.use { prepareEpubFromStream(it) }
    }

    /**
     * Chapters hold TOC resource ids and pages hold resource ids, so the two lists share ids.
     * String(it) decodes the bytes with the platform default charset, which is UTF-8 on Android,
     * and Html.fromHtml removes the markup. A resource whose data is null adds no page.
     */
    private fun prepareEpubFromStream(inputStream: InputStream): ReadingBook {
        val book = ReadingBook()

        val epub = EpubReader().readEpub(inputStream)

        retrieveChapters(book, epub.tableOfContents.tocReferences, 0)

        epub.tableOfContents.allUniqueResources.forEach { chapter ->
            chapter.data?.let {
                Log.d("Parser", "Chapter id :: ${chapter.id},  data :: ${String(it)}")
                book.pages.add(
                    ReadingBook.Page(
                        chapter.id,
                        Html.fromHtml(String(it)).toString()
                    )
                )
            }
        }

        return book
    }

    /**
     * Walks the table of contents depth first and adds each entry before its children. Each title
     * gets one tab per level, so an entry titled Part two levels down is stored as two tabs
     * followed by Part. A null list ends the recursion.
     */
    private fun retrieveChapters(
        readingBook: ReadingBook,
        tocReferences: List<TOCReference>?,
        level: Int
    ) {
        tocReferences ?: return

        tocReferences.forEach { reference ->
            var prefix = ""
            repeat(level) {
                prefix += "\t"
            }
            readingBook.chapters.add(
                ReadingBook.Chapter(
                    "$prefix${reference.title}",
                    reference.resourceId
                )
            )
            retrieveChapters(readingBook, reference.children, level + 1)
        }
    }

}
