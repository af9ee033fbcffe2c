/*
 * Robolectric tests of the training list reached from the home screen's training button, whose 17
 * rows are nine trainings and eight library modes. Each training row opens its info screen while
 * that screen's show flag is on, and the training itself once the flag is off. The library rows
 * all open one library screen, passed the mode to run and its title. The second test checks that
 * ticking an info screen's checkbox and pressing start stores that flag.
 */
package com.welrelio.reader.reader.trainings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.*
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.reading.TestBooks
import com.welrelio.reader.reader.ui.component.MainActivity
import com.welrelio.reader.reader.ui.component.training.TrainingListActivity
import com.welrelio.reader.reader.util.Prefs
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrainingListTest {

    /**
     * Package prefix for the expected class names. info and trainings are indexed by list row 0 to
     * 8; for example, info[1] is the prefix plus shultTable.InfoShultActivity.
     */
    private val c = "com.welrelio.reader.reader.ui.component."
    private val info = listOf("neuralAccelerator.InfoNeural", "shultTable.InfoShult", "rememberNumber.InfoRememberNumber",
        "lineOfSight.InfoLineOfSight", "speedReading.InfoSpeed", "pairsOfWords.InfoPairsOfWords",
        "evenNumbers.InfoEvenNumbers", "greenDotActivity.InfoGreenDot", "concentration.InfoConcentration").map { c + it + "Activity" }
    private val trainings = listOf("neuralAccelerator.startPage.NeuralAcceleratorStart", "shultTable.shulteNew.ShultTable",
        "rememberNumber.RememberNumber", "lineOfSight.LineOfSight", "speedReading.SpeedReading", "pairsOfWords.PairsOfWords",
        "evenNumbers.EvenNumbers", "greenDotActivity.GreenDot", "concentration.Concentration").map { c + it + "Activity" }

    @Before
    fun freshPrefs() { Prefs.instance = null }

    private fun openList(): TrainingListActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnTraining).performClick()
        // Runs the main-looper tasks due within 400 ms, so work the click posts runs before the
        // started intent is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        return Robolectric.buildActivity(TrainingListActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun click(list: TrainingListActivity, row: Int): Intent {
        list.findViewById<ListView>(R.id.trainingMenu).performItemClick(null, row, row.toLong())
        // Null when the click started nothing, which the callers' !! turns into a failure.
        return shadowOf(list).nextStartedActivity
    }

    @Test
    fun rowsOpenInfoWhileFlaggedElseTheTrainingAndLibraryModes() {
        val list = openList()
        val lv = list.findViewById<ListView>(R.id.trainingMenu)
        assertEquals(17, lv.adapter.count)
        val titles = list.resources.getStringArray(R.array.training_list)
        val row12 = lv.adapter.getView(12, null, lv)
        assertEquals(titles[12], row12.findViewById<TextView>(R.id.tvItem).text.toString())
        assertEquals(R.drawable.ic_mirrored_words, shadowOf(row12.findViewById<ImageView>(R.id.ivItem).drawable).createdFromResId)
        // Row 1, reached through its laid-out child view, must also open the Schulte info screen.
        TestBooks.tap(lv.getChildAt(1))
        assertEquals(info[1], shadowOf(list).nextStartedActivity.component!!.className)

        for (row in 0..8) assertEquals(info[row], click(list, row).component!!.className)
        Prefs.getInstance(list).apply {
            isShowInfoNeural = false; isShowInfoShult = false; isShowInfoRemember = false; isShowInfoLineOfSight = false
            isShowInfoSpeed = false; isShowInfoPairs = false; isShowInfoEvenNumbers = false; isShowInfoGreenDot = false
            isShowInfoConcentration = false
        }
        for (row in 0..8) assertEquals(trainings[row], click(list, row).component!!.className)

        for (row in 9..16) {
            val intent = click(list, row)
            // Replacing ui.component. in the prefix gives
            // com.welrelio.reader.reader.ui.reading.library.LibraryActivity.
            assertEquals(c.replace("ui.component.", "ui.reading.library.LibraryActivity"), intent.component!!.className)
            // Row 9 passes 1 and row 16 passes 8.
            assertEquals(row - 8, intent.getIntExtra("next_activity", -1))
            assertEquals(titles[row], intent.getStringExtra("title"))
        }
    }

    @Test
    fun infoBoxStoresItsFlagAndStartOpensTheTraining() {
        val list = openList()
        // Row 0 is left out; row 2's info screen uses btnContinue in place of btnStart.
        for (row in 1..8) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(info[row]) as Class<Activity>
            val screen = Robolectric.buildActivity(cls, click(list, row)).setup().get()
            screen.findViewById<View>(R.id.chbShowAgain).performClick()
            screen.findViewById<View>(if (row == 2) R.id.btnContinue else R.id.btnStart).performClick()
            assertEquals(trainings[row], shadowOf(screen).nextStartedActivity.component!!.className)
            assertTrue(screen.isFinishing)
            // Clicking the row again skips the info screen, so the checkbox click was stored.
            assertEquals(trainings[row], click(list, row).component!!.className)
        }
    }
}
