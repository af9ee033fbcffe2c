package com.welrelio.reader.reader.readingtrainings

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.repositories.local.fetchers.FragmentsFetcher
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.library.BookDetailsActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.concurrent.TimeUnit

/** Opens the trainings the way the app does: Library (as the training list sends it) → a book → Start. */
object Trainings {

    /** The sample fragment's first three paragraphs written out four times as an imported txt book, so it fills several pages. */
    fun book(): Book {
        val app = RuntimeEnvironment.getApplication()
        val text = FragmentsFetcher.getBookFragments(app)[0].rawText.lines().take(3).joinToString("\n")
        val file = java.io.File(app.filesDir, "book.txt").apply { writeText(List(4) { text }.joinToString("\n")) }
        return Book().apply { title = "Sample"; type = "txt"; filePath = file.path }
    }

    fun startIntent(key: Int, vararg flags: Pair<String, Any>): Intent {
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val app = RuntimeEnvironment.getApplication()
        val libIntent = Intent(app, LibraryActivity::class.java).putExtra("next_activity", key).putExtra("title", "")
        flags.forEach { (k, v) -> if (v is Int) libIntent.putExtra(k, v) else libIntent.putExtra(k, v as Boolean) }
        val library = Robolectric.buildActivity(LibraryActivity::class.java, libIntent).setup().get()
        library.openBookDetailsActivity(book())
        val details = Robolectric.buildActivity(BookDetailsActivity::class.java, shadowOf(library).nextStartedActivity).setup().get()
        details.findViewById<View>(R.id.btnStart).performClick()
        return shadowOf(details).nextStartedActivity
    }

    @Suppress("UNCHECKED_CAST")
    fun open(key: Int, vararg flags: Pair<String, Any>): ActivityController<BaseReadingTrainingActivity> {
        val intent = startIntent(key, *flags)
        val cls = Class.forName(intent.component!!.className) as Class<BaseReadingTrainingActivity>
        return Robolectric.buildActivity(cls, intent).setup().also { idle(500) }
    }

    fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    fun list(a: Activity): ReadingRecyclerView = a.findViewById(R.id.reading_list_View)

    /** The text of the page the reader shows on top. */
    fun page(a: Activity): CharSequence = list(a).findViewHolderForAdapterPosition(list(a).currentPage)!!
        .itemView.findViewById<TextView>(R.id.page_content).text

    /** Robolectric's clock reaches System.currentTimeMillis only in instrumented classes. */
    const val TIMERS = "com.welrelio.reader.reader.ui.reading.reading.helpers.timers"

    /** A tap in the middle of the page, as the reader's GestureListener reports it. */
    fun centreTap(a: BaseReadingTrainingActivity) {
        a.onCenterTap()
        idle(10)
    }

    /** Opens the training's settings screen from its menu, picks [index] under [button] and returns the result. */
    fun setting(a: Activity, button: Int, index: Int) {
        shadowOf(a).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(a).nextStartedActivity
        val settings = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        settings.findViewById<View>(button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(index)
        shadowOf(a).receiveResult(intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        idle(500)
    }

    /** Clicks [button] in the organizer menu that Back opens, once the menu is laid out. */
    fun menuChoice(button: Int) {
        idle(10)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(button).performClick()
    }

    val vowels = "aeiouAEIOU".toSet()
    fun letters(s: CharSequence) = s.filter { !it.isWhitespace() }
}
