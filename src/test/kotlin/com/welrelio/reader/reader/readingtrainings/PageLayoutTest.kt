package com.welrelio.reader.reader.readingtrainings

import android.widget.TextView
import com.welrelio.reader.reader.readingtrainings.Trainings.book
import com.welrelio.reader.reader.readingtrainings.Trainings.list
import com.welrelio.reader.reader.readingtrainings.Trainings.open
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The split pages as real text layout shows them (native graphics, so without the FontMetricsPaint shadow). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageLayoutTest {

    @Test
    fun aMirroredPageFitsTheScreenAndReadsInOrderFromTheTop() {
        val a = open(4).get()
        val page = list(a).findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertTrue(page.bottom <= list(a).height)
        // upside down, the page's last line is on top
        val fromTop = page.layout.let { l -> (l.lineCount - 1 downTo 0).joinToString(" ") { page.text.substring(l.getLineStart(it), l.getLineEnd(it)) } }
        val words = fromTop.split(Regex("\\s+")).filter { it.isNotEmpty() }
        assertEquals(java.io.File(book().filePath!!).readText().split(Regex("\\s+")).take(words.size), words)
    }
}
