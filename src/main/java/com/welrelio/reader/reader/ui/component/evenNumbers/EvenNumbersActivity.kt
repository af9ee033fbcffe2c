/*
 * Runs a timed tapping game in which the player finds the six even numbers hidden among odd ones
 * in a grid. generate fills the shared items list, and showData binds a fresh adapter to it. The
 * click listener scores each tap and builds a new grid once all six are found. A background Timer
 * moves the progress bar forward once a second, skipping ticks while isOnPause is set by the
 * back-press dialog. After 120 counted ticks, end saves the score and opens the results screen. In
 * module-training mode that screen is started for a result, and its answer is passed back to this
 * activity's caller with MODULE_TRAINING_RESULT.
 */
package com.welrelio.reader.reader.ui.component.evenNumbers

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.controllers.PurchaseController
import com.welrelio.reader.reader.repositories.entities.EvenNumbers
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.evenNumbers.adapter.EvenNumbersAdapter
import com.welrelio.reader.reader.ui.component.training.dialog.OrganizerDialog
import com.welrelio.reader.reader.ui.course.util.scores.WordsFoundScoreCalculator
import com.welrelio.reader.reader.util.DimensionUtils
import com.welrelio.reader.reader.util.Fonts
import kotterknife.bindView
import ninja.sakib.pultusorm.core.PultusORM
import java.util.Collections
import java.util.Random
import java.util.Timer
import java.util.TimerTask

class EvenNumbersActivity : BaseActivity() {

    companion object {
        /**
         * Result code this activity hands to its caller in module-training mode, along with the
         * raw score and the next-training flag.
         */
        const val MODULE_TRAINING_RESULT = 306
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_even_numbers
    }

    override fun initTypeface() {
        tvBest.typeface = Fonts.Roboto.regular(this)
        tvScores.typeface = Fonts.Roboto.regular(this)
    }

    override fun initListeners() {
    }

    override fun initPresenter() {
    }

    override val showBannerAd: Boolean
        get() = false
    override val showInterstitialAd: Boolean
        get() = true

    /**
     * Database handle taken from App in onCreate and used by getBest and end; end closes it after
     * saving, and nothing here reopens it.
     */
    private var orm: PultusORM? = null
    private var numbers: EvenNumbers? = null
    /**
     * Set while the back-press dialog is open, so timer ticks return early and the clock stands
     * still.
     */
    private var isOnPause = false
    private var dialog: AlertDialog? = null
    /**
     * True when the starting intent carries IS_MODULE_TRAINING at all, whatever its value; it
     * decides how end leaves the screen.
     */
    private var isModuleTraining = false
    // TextView
    private val tvScores by bindView<TextView>(R.id.tvScores)
    private val tvBest by bindView<TextView>(R.id.tvBest)
    // ProgressBar
    private val progressBar by bindView<ProgressBar>(R.id.progressBar)
    // GridView
    private val gvNumbers by bindView<GridView>(R.id.gvNumbers)
    // Random
    private val rand = Random()
    // List
    private val items = ArrayList<Long>()
    /**
     * Current points: one for each newly found even number, minus one for each odd tap, never
     * below zero.
     */
    internal var scores = 0
    /**
     * Maps grid position to number for each even cell already found. Keying by position makes a
     * second tap on the same cell score nothing.
     */
    internal var foundNumbers = HashMap<Int, Long>()
    /**
     * Count of unpaused one-second ticks, mirrored in progressBar.
     */
    private var progressCount = 0
    private var timer: Timer? = null
    // Holds the delayed timer start, so refresh and onDestroy can drop one still pending.
    private val handler = Handler()
    // Listener
    private val adapterListener = AdapterView.OnItemClickListener { _, view, position, id ->
        if (id % 2 == 0L) {
            // Only the first tap on an even cell counts: it turns the cell green with white text
            // and adds a point.
            if (!foundNumbers.containsKey(position)) {
                foundNumbers[position] = id
                view.setBackgroundColor(ContextCompat.getColor(this@EvenNumbersActivity, R.color.colorGreen))
                view.findViewById<TextView>(R.id.tvNumber).setTextColor(Color.WHITE)
                scores++
            }
        } else if (scores > 0) {
            // An odd tap costs a point, but a score of 0 stays 0.
            scores--
        }

        // With all six found, the grid is rebuilt from a post that runs after this click handler
        // returns; foundNumbers is cleared first so the next grid starts with no finds.
        if (foundNumbers.size == 6) {
            Handler().postDelayed({
                foundNumbers.clear()
                generate()
                showData()
            }, 5)
        }

        // The score label is redrawn on every tap, even when the score did not change.
        checkScores()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.even_numbers)
        setUpIconVisibility(true)

        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
        }

        orm = (applicationContext as App).dbInstance
        numbers = EvenNumbers()

        // Matches the 120-tick limit in startTimer, so the bar fills exactly when the round ends.
        progressBar.max = 120
        checkScores()
        generate()
        showData()

        // The loading overlay hides at 500 ms, and the clock starts at 1000 ms through handler, so
        // refresh and onDestroy can cancel a start that is still pending.
        Handler().postDelayed({
            hideLoading()
        }, 500)

        handler.postDelayed({
            startTimer()
        }, 1000)

        // Read before this round saves anything, so it reflects only earlier rounds.
        tvBest.text = String.format(getString(R.string.best_s), getBest())
    }

    private fun startTimer() {
        // Daemon timer whose task runs on the timer's own thread, first at once and then every
        // 1000 ms.
        timer = Timer(true)
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Paused ticks are dropped rather than queued, so each pause makes the round last
                // longer in real time.
                if (isOnPause) {
                    return
                }

                progressCount += 1
                progressBar.progress = progressCount

                // The timer stops itself before end runs, so each timer reaches end once.
                if (progressCount == 120) {
                    timer?.cancel()
                    timer?.purge()

                    end()
                }
            }
        }, 0, 1000)

    }

    private fun end() {
        // Stores the final score with the current time in milliseconds, then closes the database.
        numbers?.scores = scores
        numbers?.dateTime = System.currentTimeMillis()

        numbers?.let { orm?.save(it) }
        orm?.close()

        if (isModuleTraining) {
            endAsTrainingActivity()
        }
        else {
            endAsPlainTraining()
        }
    }

    private fun endAsPlainTraining() {
        startActivity(Intent(this, EvenNumbersResultsActivity::class.java))
        finish()
    }

    private fun endAsTrainingActivity() {
        // The score shown on the results screen is converted by WordsFoundScoreCalculator, while
        // onActivityResult returns the raw scores to the caller.
        val trainingScore = WordsFoundScoreCalculator.getScore(scores)
        val intent = Intent(this, EvenNumbersResultsActivity::class.java)
        intent.putExtra("IS_MODULE_TRAINING", true)
        intent.putExtra("TRAINING_SCORE", trainingScore)
        startActivityForResult(intent, 209)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 209) {
            // Result code 210 from the results screen means the next training should start; any
            // other code, including a cancel, gives false.
            val startNextTraining = resultCode == 210

            val intent = Intent()
            intent.putExtra("TRAINING_RESULT_AS_INT", scores)
            intent.putExtra("START_NEXT_TRAINING", startNextTraining)
            setResult(MODULE_TRAINING_RESULT, intent)
            finish()
        }
    }

    private fun refresh() {
        // Restarts the round by unpausing and zeroing the counters, found cells and progress
        // before a new grid is drawn.
        isOnPause = false

        progressCount = 0
        scores = 0
        foundNumbers.clear()
        checkScores()
        progressBar.progress = 0
        // The old timer and any pending start are cancelled first, so the one started a second
        // later is the only one ticking.
        timer?.cancel()
        timer?.purge()
        handler.removeCallbacksAndMessages(null)

        showLoading()
        generate()
        showData()

        Handler().postDelayed({
            hideLoading()
        }, 500)

        handler.postDelayed({
            startTimer()
        }, 1000)
    }

    /**
     * Scans every saved EvenNumbers record and keeps the highest scores, e.g. saved 4, 9, 7 give
     * 9; with no records it returns 0.
     */
    private fun getBest(): Int {
        var best = 0
        val list = orm!!.find(EvenNumbers())
        // The sequence filter runs lazily, so each record is compared against the best found so
        // far.
        for (obj in list.asSequence().filter { best < (it as EvenNumbers).scores }) {
            best = (obj as EvenNumbers).scores
        }
        return best

    }

    internal fun showData() {
        // A new adapter is built over items each time, so this must follow generate; the listener
        // and row height are set again for each new adapter.
        val numbersAdapter = EvenNumbersAdapter(items)
        gvNumbers.adapter = numbersAdapter
        gvNumbers.onItemClickListener = adapterListener
        numbersAdapter.setRowHeight(rowHeight)
    }

    internal fun checkScores() {
        tvScores.text = String.format(getString(R.string.scores_s), scores)
    }

    internal fun generate() {
        // Refills items with 34 odd and 6 even numbers, then shuffles them; values are drawn
        // independently, so repeats are possible.
        items.clear()

        val maxItemsCount: Int
        if (PurchaseController.isPayed()) {
            maxItemsCount = 40
        }
        else {
            maxItemsCount = 40
        }

        for (i in 0 until maxItemsCount - 6) {
            items.add(randomEvenNumber(1000, 9998, false).toLong())
        }

        for (i in 0 until 6) {
            items.add(randomEvenNumber(1000, 9998, true).toLong())
        }

        Collections.shuffle(items)
    }

    private val rowHeight: Int
        get() {
            val display = windowManager.defaultDisplay
            // Splits the height left after the action bar, the progress bar and an 80 dp margin
            // into ten rows, e.g. (1920 - 168 - 24 - 240) / 10 = 148 px.
            return ((display.height - getActionBarHeight() - progressBar.height - DimensionUtils.convertDpToPixel(80f, this)) / 10).toInt()
        }

    // Returns an even number in [min, max) or, when evenNumber is false, the odd number just below it
    private fun randomEvenNumber(min: Int, max: Int, evenNumber: Boolean): Int {
        if (min % 2 != 0)
            throw IllegalArgumentException("Minimum value must be even")
        if (max % 2 != 0)
            throw IllegalArgumentException("Maximum value must be even")
        // Subtraction binds tighter than shr. For 1000 and 9998, 8998 shr 1 = 4499, so nextInt
        // gives 0..4498, doubled to 0..8996, and adding min gives 1000..9996.
        var even = rand.nextInt(max - min shr 1) shl 1
        even += min
        if (evenNumber) {
            return even
        } else {
            // Lowering by one, e.g. 1500 becomes 1499, puts odd results in 999..9995.
            if (even % 2 == 0) {
                even--
            }
            return even
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        progressCount = 0
        scores = 0
        checkScores()
        progressBar.progress = 0
        // Cancels the running timer and any start still pending on handler, so no tick calls end
        // once the screen is gone.
        timer?.cancel()
        timer?.purge()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_info) {
            showInfoDialog(getString(R.string.even_numbers_description)).show()
        } else if (id == R.id.action_refresh) {
            refresh()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            // Hides the menu's third item (index 2) whenever it is present.
            val actionSettings = menu.getItem(2)

            if (actionSettings != null) {
                actionSettings.isVisible = false
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // Back does not leave right away: it pauses the clock and opens the dialog, whose last
        // callback performs the real back navigation.
        showDialog()
    }

    private fun showDialog() {
        isOnPause = true

        if (!getDialog().isShowing) {
            getDialog().show()
        }
    }

    private fun getDialog(): AlertDialog {
        // Creates the dialog on first use and reuses it afterwards.
        return dialog ?: initDialog().also { dialog = it }
    }

    private fun initDialog(): AlertDialog {
        // Callbacks in argument order: show the description and resume, none, restart the round,
        // resume, and leave through the superclass back handling. Every choice except leaving
        // clears isOnPause.
        return OrganizerDialog.initDialog(
            this,
            {
                isOnPause = false
                showInfoDialog(getString(R.string.even_numbers_description)).show()
            },
            null,
            {
                refresh()
            },
            {
                isOnPause = false
            },
            {
                super@EvenNumbersActivity.onBackPressed()
            }
        )
    }

}
