/*
 * Runs a round of about two minutes on a grid of word pairs: tapping a pair of different words
 * adds a point, and tapping a pair of identical words takes one away. generate fills wordsList,
 * showData hands it to a new PairsOfWordsAdapter whose click listener updates scores and
 * foundPairs, and checkScore redraws the score text. A Timer starts one second after setup and
 * advances the progress bar each second. After 120 ticks, end saves a WordPairs record through the
 * app's PultusORM and opens the results screen. The back button opens a dialog that pauses the
 * ticks through isOnPause, and refresh and onDestroy cancel both the timer and any pending start.
 */
package com.welrelio.reader.reader.ui.component.pairsOfWords

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.dto.WordItemPair
import com.welrelio.reader.reader.repositories.entities.WordPairs
import com.welrelio.reader.reader.repositories.local.fetchers.WordsFetcherPair
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.pairsOfWords.adapter.PairsOfWordsAdapter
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

class PairsOfWordsActivity : BaseActivity() {
    override val showBannerAd = false
    override val showInterstitialAd = true

    /**
     * When true, timer ticks return at once, so progress and the end of the round stay frozen
     * while the back dialog is open.
     */
    private var isOnPause: Boolean = false
    private var timer: Timer? = null
    // Holds the delayed timer start, so refresh and onDestroy can drop one still pending.
    private val handler = Handler()
    /**
     * Counts ticks since the last start and mirrors the progress bar, whose max is 120.
     */
    private var progressCount: Int = 0
    /**
     * A click never lowers this below zero; refresh and onDestroy reset it to 0.
     */
    internal var scores = 0
    private var wordsList: WordsFetcherPair.WordList? = null

    private val tvScores: TextView by bindView(R.id.tvScores)
    private val tvBest: TextView by bindView(R.id.tvBest)
    private val progressBar: ProgressBar by bindView(R.id.progressBar)
    private val gvWords: GridView by bindView(R.id.gvWords)

    private var pair = WordPairs()
    private var orm: PultusORM? = null

    /**
     * Keyed by grid position, so a second tap on an already found pair adds nothing.
     */
    internal var foundPairs = HashMap<Int, WordItemPair>()

    /**
     * Built on the first back press and reused on every later one.
     */
    private var dialog: AlertDialog? = null

    /**
     * Set only when the launching intent carries IS_MODULE_TRAINING, and decides which end path
     * runs.
     */
    private var isModuleTraining = false

    // A pair of different words scores a point, a pair of identical words costs one
    private val onItem = object : PairsOfWordsAdapter.OnItemListener {
        override fun onClick(position: Int, item: WordItemPair, view: View) {
            // The comparison is case-sensitive, so "Cat" and "cat" count as different words and
            // earn a point.
            if (item.first.equals(item.second, ignoreCase = false)) {
                if (scores > 0) {
                    scores--
                }
            } else {
                // Example: tapping position 4 twice adds one point, not two.
                if (!foundPairs.containsKey(position)) {
                    view.setBackgroundColor(ContextCompat.getColor(this@PairsOfWordsActivity, R.color.colorGreen))
                    view.findViewById<TextView>(R.id.tvFirst).setTextColor(Color.WHITE)
                    view.findViewById<TextView>(R.id.tvSecond).setTextColor(Color.WHITE)
                    foundPairs.put(position, item)
                    scores++
                }
            }
            // After 5 found pairs the grid is rebuilt, even though 13 different pairs were placed;
            // positions then refer to the new grid, so foundPairs is cleared first.
            if (foundPairs.size == 5) {
                // checkScore below runs before this posted block, so the score is redrawn before
                // the grid is replaced.
                Handler().postDelayed( {
                    foundPairs.clear()
                    generate()
                    showData()
                }, 5 )
            }
            checkScore()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_pairs_of_words
    }

    override fun initPresenter() {
    }

    override fun initTypeface() {
        tvBest.typeface = Fonts.Roboto.regular(this)
        tvScores.typeface = Fonts.Roboto.regular(this)
    }

    override fun initListeners() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activityName = getString(R.string.pairs_of_words)
        title = activityName
        setUpIconVisibility(true)

        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
        }

        // Matches the 120 one-second ticks after which startTimer calls end().
        progressBar.max = 120

        orm = (applicationContext as App).dbInstance
        // All saved rounds are loaded only to pick the best score for tvBest.
        val list = orm?.find(WordPairs()) as MutableList<WordPairs>

        if (list.isNotEmpty()) {
            val bestPlaceholder = getString(R.string.best_s)
            tvBest.text = String.format(bestPlaceholder, getBest(list))
        } else {
            val bestPlaceholder = getString(R.string.best_s)
            tvBest.text = String.format(bestPlaceholder, 0)
        }

        checkScore()
        // generate must run before showData, because the adapter is built from wordsList.
        generate()
        showData()

        Handler().postDelayed({
            hideLoading()
        }, 500)

        // The start is posted on the handler field and not on a new Handler, so refresh and
        // onDestroy can remove it while it is still pending.
        handler.postDelayed({
            startTimer()
        }, 1000)
    }

    internal fun showData() {
        // Each call replaces the grid's adapter with one over the current wordsList.
        val adapter = PairsOfWordsAdapter(wordsList)
        gvWords.adapter = adapter
        adapter.setOnItemListener(onItem)
        adapter.setRowHeight(getRowHeight())
    }

    /**
     * Resets the round in place and repeats onCreate's startup sequence, but does not reload the
     * best score.
     */
    private fun refresh() {
        isOnPause = false
        progressCount = 0
        scores = 0
        foundPairs.clear()
        checkScore()

        progressBar.progress = 0
        timer?.cancel()
        timer?.purge()
        // Removes a startTimer that is still pending, which would otherwise start a second timer.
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

    // Ticks once a second; the game ends after 120 ticks
    private fun startTimer() {
        timer = Timer(true)

        // Fixed rate with zero delay: the first tick comes at once, so tick 120 arrives about 119
        // seconds after the start.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Paused ticks are not counted, so time spent in the back dialog lengthens the
                // round.
                if (isOnPause) return
                progressCount++
                progressBar.progress = progressCount

                if (progressCount == 120) {
                    timer?.cancel()
                    timer?.purge()
                    end()
                }
            }
        }, 0, 1000)
    }

    private fun end() {
        // Records this round's score and finish time; the ORM is closed right after saving.
        pair.scores = scores
        pair.dateTime = System.currentTimeMillis()
        orm?.save(pair)
        orm?.close()

        if (isModuleTraining) {
            endAsModuleTraining()
        } else {
            endAsPlainTraining()
        }
    }

    private fun endAsPlainTraining() {
        val intent = Intent(this, PairsOfWordsResultsActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun endAsModuleTraining() {
        // The results screen receives the converted score, and request code 209 routes its reply
        // to onActivityResult.
        val score = WordsFoundScoreCalculator.getScore(scores)
        val intent = Intent(this, PairsOfWordsResultsActivity::class.java)
        intent.putExtra("IS_MODULE_TRAINING", true)
        intent.putExtra("TRAINING_SCORE", score)
        startActivityForResult(intent, 209)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 209) {
            // Result code 210 from the results screen means the next training should start; any
            // other code gives false. The caller receives the raw scores, not the converted value.
            val startNext = resultCode == 210
            val intent = Intent()
            intent.putExtra("TRAINING_RESULT_AS_INT", scores)
            intent.putExtra("START_NEXT_TRAINING", startNext)
            setResult(MODULE_TRAINING_RESULT, intent)
            finish()
        }
    }

    private fun getRowHeight(): Int {
        val display = windowManager.defaultDisplay
        val height = display.height
        val actionBarHeight = getActionBarHeight()
        // Splits the space left for the grid into 6 rows. Example: a 1920 px display, a 168 px
        // action bar, a 20 px progress bar and 80 dp as 240 px leave 1492 px, so each row is 248
        // px.
        return ((height - actionBarHeight - progressBar.height - DimensionUtils.convertDpToPixel(80f, this)) / 6).toInt()
    }

    override fun onDestroy() {
        super.onDestroy()
        progressCount = 0
        scores = 0
        checkScore()

        progressBar.progress = 0
        // Cancelling here keeps a pending tick or start from calling end() after the activity is
        // gone.
        timer?.cancel()
        timer?.purge()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when(id) {
            R.id.action_refresh -> refresh()
            R.id.action_info -> {
                val info: String = getString(R.string.word_pairs_description)
                showInfoDialog(info).show()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides the menu item at index 2, the third item.
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    // Fills the grid with 13 pairs of different words and 5 pairs of identical ones
    internal fun generate() {
        wordsList = WordsFetcherPair.WordList()

        val rights = WordsFetcherPair.getRightWordsPair(this)
        val wrongs = WordsFetcherPair.getWords(this)

        for (i in 0..12) {
            // Subtracting i keeps the index inside the list as it shrinks: with 48 entries at the
            // start, i = 5 leaves 43 entries and the largest index is 42. This holds only if
            // rights starts with at least 48 entries. Example: a draw of 3 at i = 5 gives -2,
            // which is lifted to 0.
            var ind = Random().nextInt(48) - i
            if (ind < 0) {
                ind = 0
            }
            wordsList?.add(rights[ind])
            rights.removeAt(ind)
        }

        for (i in 0..4) {
            // The same scheme over 22 entries, so wrongs must start with at least 22 entries for
            // the indices to stay in range.
            var ind = Random().nextInt(22) - i
            if (ind < 0) {
                ind = 0
            }
            wordsList?.add(wrongs[ind])
            wrongs.removeAt(ind)
        }

        // After the shuffle, the 18 items no longer keep the different pairs ahead of the
        // identical ones.
        Collections.shuffle(wordsList)
    }

    internal fun checkScore() {
        val scoresPlaceholder = getString(R.string.scores_s)
        val newText = String.format(scoresPlaceholder, scores)
        tvScores.text = newText
    }

    private fun getBest(list: List<WordPairs>): Int {
        // Returns the highest saved score, or 0 when no saved score is above 0. Example: scores 3,
        // 7 and 5 give 7.
        var best = 0
        list
                .asSequence()
                .filter { best < it.scores }
                .forEach { best = it.scores }

        return best
    }

    override fun onBackPressed() {
        showDialog()
    }

    private fun showDialog() {
        // Pausing comes before the dialog opens, so no tick counts while the player decides.
        isOnPause = true
        if (!dialog().isShowing) {
            dialog().show()
        }
    }

    private fun dialog(): AlertDialog {
        // Builds the dialog on the first call and returns the same one afterwards.
        return dialog ?: initDialog().also { dialog = it }
    }

    private fun initDialog(): AlertDialog {
        // Clears the pause before the info dialog opens, so the timer keeps running while the info
        // is shown.
        val infoListener =  {
            isOnPause = false
            val info = getString(R.string.word_pairs_description)
            showInfoDialog(info).show()
        }

        val refreshListener = {
            refresh()
        }

        // Calls the base back handling directly, bypassing this class's override that would open
        // the dialog again.
        val backListener = {
            super.onBackPressed()
        }

        val onCancelListener = {
            isOnPause = false
        }

        return OrganizerDialog.initDialog(
                this,
                infoListener,
                null,
                refreshListener,
                onCancelListener,
                backListener)
    }

    companion object {
        /**
         * Result code sent back to the caller when the round ran as module training.
         */
        const val MODULE_TRAINING_RESULT = 305
    }
}
