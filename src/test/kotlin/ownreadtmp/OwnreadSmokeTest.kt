package ownreadtmp

import android.content.Intent
import android.os.Looper
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.local.fetchers.FragmentsFetcher
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.concentration.ConcentrationActivity
import com.welrelio.reader.reader.ui.component.concentration.ConcentrationResultActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingActivity
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OwnreadSmokeTest {
    @Test fun concentration() {
        val c = Robolectric.buildActivity(ConcentrationActivity::class.java).setup()
        val a = c.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("TARGET " + a.findViewById<TextView>(R.id.tvTarget).text + " " + a.findViewById<TextView>(R.id.tvScores).text)
        val grid = a.findViewById<GridView>(R.id.gvNumbers)
        println("cells " + grid.adapter.count + " items " + (0 until grid.adapter.count).map { grid.adapter.getItemId(it) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125))
        val next = shadowOf(a).nextStartedActivity
        println("NEXT " + next?.component + " finishing " + a.isFinishing)
        println("rows " + ((RuntimeEnvironment.getApplication() as App)).dbInstance.find(com.welrelio.reader.reader.repositories.entities.ConcentrationTable()).size)
    }

    @Test fun library() {
        val c = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val a = c.get()
        val pager = a.findViewById<androidx.viewpager.widget.ViewPager>(R.id.library_pager)
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        val lists = ArrayList<RecyclerView>()
        fun walk(v: android.view.View) { if (v is RecyclerView) lists.add(v); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(pager)
        println("LISTS " + lists.map { it.adapter?.itemCount })
    }

    @Test fun reading() {
        val ctx = (RuntimeEnvironment.getApplication() as App)
        val book = FragmentsFetcher.getBookFragments(ctx)[0]
        val c = Robolectric.buildActivity(ReadingActivity::class.java, Intent(ctx, ReadingActivity::class.java).putExtra("book", book)).setup()
        val a = c.get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Robolectric.flushBackgroundThreadScheduler() }
        val rv = a.findViewById<ReadingRecyclerView>(R.id.reading_list_View)
        println("PAGES " + rv.pagesSize + " cur " + rv.currentPage + " wpp " + rv.wordsPerPage + " h " + rv.height + " speed " + rv.autoReadingSpeed)
        rv.showNextPage(); shadowOf(Looper.getMainLooper()).idle()
        println("after next cur " + rv.currentPage)
        repeat(15) { rv.increaseSpeed() }
        println("speed " + rv.autoReadingSpeed)
        rv.startOrPauseAutoScroll(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        println("auto " + rv.isAutoScrollInProcess + " cur " + rv.currentPage)
    }
}
