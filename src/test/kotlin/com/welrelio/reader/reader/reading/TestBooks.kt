/*
 * Builds the fixtures and waits that the reading tests share: a small two-chapter EPUB built as
 * zip bytes in memory, a polling wait, a synthetic finger tap and a text lookup by view id. The
 * polling wait alternates idling Robolectric's main looper with short real sleeps. Background work
 * runs on real threads, but its main-looper callbacks run only when the looper is idled. The text
 * lookup walks the view tree depth first and is used to read snackbar messages from the window's
 * decor view.
 */
package com.welrelio.reader.reader.reading

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Test data and waits shared by the reading tests. */
object TestBooks {

    /** A small EPUB: two chapters, the second nested under the first in the NCX. */
    fun epub(file: File, title: String, author: String, language: String): File {
        // The archive is built in a byte buffer first, so the target file is written only after
        // `use` has closed the zip stream and the archive is complete.
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun put(name: String, text: String) {
                // Each entry is opened, written and closed before the next one, because
                // ZipOutputStream takes only one open entry at a time. The text is written as
                // Kotlin's default UTF-8 bytes.
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
            // The mimetype entry goes first, which is where EPUB readers expect it.
            put("mimetype", "application/epub+zip")
            // The container's rootfile path must match the path of the package document put on the
            // next line, or a reader cannot find the book's metadata.
            put("META-INF/container.xml", """<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            // title, author and language are placed into the XML as they are, with no escaping, so
            // they must already be valid XML text. The spine lists c1 before c2, and that sets the
            // reading order.
            put("OEBPS/content.opf", """<package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="uid"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:creator>$author</dc:creator><dc:language>$language</dc:language><dc:identifier id="uid">test-book</dc:identifier></metadata><manifest><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="c2.xhtml" media-type="application/xhtml+xml"/></manifest><spine toc="ncx"><itemref idref="c1"/><itemref idref="c2"/></spine></package>""")
            // The n2 navPoint sits inside n1, so the table of contents has two levels, with
            // "Inner" as the child of "Opening".
            put("OEBPS/toc.ncx", """<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><navMap><navPoint id="n1" playOrder="1"><navLabel><text>Opening</text></navLabel><content src="c1.xhtml"/><navPoint id="n2" playOrder="2"><navLabel><text>Inner</text></navLabel><content src="c2.xhtml"/></navPoint></navPoint></navMap></ncx>""")
            put("OEBPS/c1.xhtml", """<html><body><p>The opening words.</p></body></html>""")
            put("OEBPS/c2.xhtml", """<html><body><p>The inner words.</p></body></html>""")
        }
        // parentFile is null for a bare relative name, and then no directory is created. The
        // result of mkdirs is ignored.
        file.parentFile?.mkdirs()
        // writeBytes replaces any file that already exists at this path.
        file.writeBytes(out.toByteArray())
        return file
    }

    /** Runs the main looper until cond holds; background tasks (AsyncTask) run on real threads. */
    fun waitFor(cond: () -> Boolean) {
        // The deadline is 20 s of wall-clock time. When it runs out, the method simply returns, so
        // the caller must assert cond itself.
        val end = System.currentTimeMillis() + 20000
        // Idling once before the first check lets work that is already posted run, so a cond that
        // is already true returns without any sleep.
        shadowOf(Looper.getMainLooper()).idle()
        while (!cond() && System.currentTimeMillis() < end) {
            // The real sleep gives background threads time to post their results. If cond becomes
            // true on the third round, the wait takes about 60 ms.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A finger's tap on the middle of [view], sent to its window: it reaches the view on top there, if any has a size. */
    fun tap(view: View) {
        // The position is in window coordinates, which are the coordinates the root view's
        // dispatchTouchEvent expects.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // Example: a view at x 100 with width 50 is tapped at x 125.
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // DOWN and UP use the same time and the same point, and metaState is 0. Sending them
            // to the root view lets normal hit testing choose the view on top.
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        // Idling for 500 ms lets anything the touch handling posted to the main looper, such as a
        // click, run before the caller checks the result.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }

    /**
     * Searches depth first in child order. A TextView with the id adds its text. Any ViewGroup is
     * searched through, whatever its id. Every other view adds nothing.
     */
    fun texts(view: View, id: Int): List<String> = when {
        view.id == id && view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), id) }
        else -> emptyList()
    }

    /**
     * Returns an empty list when no snackbar is attached to the window.
     */
    fun snackbarTexts(activity: Activity): List<String> =
        texts(activity.window.decorView, com.google.android.material.R.id.snackbar_text)
}
