/*
 * Robolectric tests that walk the home screen's motivators and library entries through real
 * click-and-launch steps. Each helper clicks a view, idles the main looper so delayed click
 * handling runs, takes the intent that was started, and builds the target activity from it. The
 * first test checks the titles on the hub, rules and motivators screens. It also checks that the
 * motivators pager holds every string of the array in some order, shows its first two pages, and
 * reads the rules from a bundled asset under a Russian default locale. The second test checks
 * where the library's title goes.
 */
package com.welrelio.reader.reader.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.MainActivity
import com.welrelio.reader.reader.ui.component.motivators.MainMotivatorsActivity
import com.welrelio.reader.reader.ui.component.motivators.MotivatorsActivity
import com.welrelio.reader.reader.ui.component.motivators.RulesOfSuccessActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MotivatorsTest {

    /**
     * Clicks the view with [id] on [from] and returns the intent it launched. The 400 ms idle lets
     * handlers that post their navigation run first; without it the shadow would have no started
     * intent yet.
     */
    private fun open(from: Activity, id: Int): Intent {
        from.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        return shadowOf(from).nextStartedActivity
    }

    /**
     * Drives [type] through create, start and resume so its views are laid out and can be read.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun cardsOpenRulesOfSuccessAndShuffledMotivatorsUnderTheirTitles() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val hub = start(MainMotivatorsActivity::class.java, open(home, R.id.btnMotivators))
        assertEquals("Motivators", text(hub, R.id.tvTitle))

        // Kept in a variable because the same intent is started again later under another locale.
        val toRules = open(hub, R.id.btn_rules_of_success)
        val rules = start(RulesOfSuccessActivity::class.java, toRules)
        assertEquals("Rules of success", text(rules, R.id.tvTitle))
        assertEquals(rules.getString(R.string.rules_of_success_text), text(rules, R.id.tv_rules_of_success))

        val motivators = start(MotivatorsActivity::class.java, open(hub, R.id.btn_motivators))
        assertEquals("Motivators", text(motivators, R.id.tvTitle))
        val all = motivators.resources.getStringArray(R.array.motivators_array).toList()
        val adapter = motivators.findViewById<ViewPager>(R.id.view_pager).adapter as MotivatorsActivity.MotivatorsPagerAdapter
        // Compared after sorting because the adapter holds the array in shuffled order; equal
        // sorted lists mean no motivator is lost or repeated.
        assertEquals(all.sorted(), adapter.motivators.sorted())
        // Lets the fragment manager attach the pager's pages before they are queried.
        ShadowLooper.idleMainLooper()
        val pages = motivators.supportFragmentManager.fragments.filterIsInstance<MotivatorsActivity.ReadingModeInfoFragment>()
        // With ViewPager's default offscreen limit of one, only page 0 and its neighbour exist, so
        // exactly the first two shuffled motivators must be on screen, in order.
        assertEquals(adapter.motivators.take(2), pages.map { it.motivator_tv.text.toString() })

        // The default locale is JVM-wide, so it is restored in finally to keep later tests from
        // running in Russian.
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale("ru"))
            // Same intent as before; under "ru" the text must equal the asset file instead of the
            // string resource.
            val ruRules = start(RulesOfSuccessActivity::class.java, toRules)
            val asset = ruRules.assets.open("rules_of_success.txt").bufferedReader().use { it.readText() }
            assertEquals(asset, text(ruRules, R.id.tv_rules_of_success))
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun setTitleWithStringAlsoFillsTheToolbarTitle() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val library = start(LibraryActivity::class.java, open(home, R.id.btnReading))
        assertEquals("Library", text(library, R.id.tvTitle))
        // The screen title is expected only in the layout's tvTitle, while the action bar's own
        // title stays empty.
        assertEquals("", (library as AppCompatActivity).supportActionBar!!.title.toString())
    }
}
