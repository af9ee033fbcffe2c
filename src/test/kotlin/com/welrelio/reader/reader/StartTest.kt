/*
 * Finds the launcher activity by querying the package manager rather than naming it, builds it
 * under Robolectric, prints its visible texts and toolbar menu, and checks that the course card
 * starts CourseActivity.
 */
package com.welrelio.reader.reader

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.course.CourseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The start: the manifest's launcher activity opens with the manifest's App, as Android does it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Walks the tree depth-first and keeps the non-blank texts of visible TextViews. Visibility is
     * checked before type, so a hidden ViewGroup drops its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launcherOpensHomeScreenAndCardStartsItsScreen() {
        val app = RuntimeEnvironment.getApplication() as App
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the test unless exactly one activity answers the launcher intent.
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(info.name) as Class<out Activity>
        // setClassName makes the launch intent explicit for the resolved class before setup()
        // drives it through create, start and resume.
        val home = Robolectric.buildActivity(launcher, launch.setClassName(app, info.name)).setup().get()

        val shown = texts(home.window.decorView)
        println("Home screen (${launcher.simpleName}):")
        shown.forEach { println("  $it") }
        // Runs pending main-thread tasks before the toolbar menu is read.
        ShadowLooper.idleMainLooper()
        val menu = home.findViewById<Toolbar>(R.id.toolBar).menu
        println("Menu: " + (0 until menu.size()).joinToString { menu.getItem(it).title.toString() })
        assertTrue(shown.isNotEmpty())

        home.findViewById<View>(R.id.btnPassTheCourse).performClick()
        // The clock moves forward 400 ms so that a start the click posts with a delay up to that
        // long has run before the started intent is checked.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(CourseActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }
}
