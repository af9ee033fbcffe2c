/*
 * Runs the number hunt on a GridView. startRound resets the state and starts a one-second tick,
 * newBoard builds each grid, the click listener scores taps, and end saves the score and leaves.
 * The tick, the loading delay and teardown share one Handler, and startRound, end and onDestroy
 * each clear its queue so no runnable from an earlier round survives. The back button pauses the
 * timer and offers a dialog to resume, restart, read the description or leave.
 */
package com.welrelio.reader.reader.ui.component.concentration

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
import com.welrelio.reader.reader.repositories.entities.ConcentrationTable
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.evenNumbers.adapter.EvenNumbersAdapter
import com.welrelio.reader.reader.ui.component.training.dialog.OrganizerDialog
import kotterknife.bindView
import ninja.sakib.pultusorm.core.PultusORM
import java.util.Random

/**
 * A two-minute round: the grid holds a few copies of the shown number among odd look-alikes.
 * Each copy found gives a point, a wrong cell takes one away; when all copies are found a new
 * number and grid appear. The score is saved and the results screen opens.
 */
class ConcentrationActivity : BaseActivity() {

    companion object {
        /**
         * Seconds per round. This is also the progress bar maximum, since the bar advances one
         * unit per tick.
         */
        private const val ROUND_SECONDS = 120
        /**
         * Each board has 32 cells: 5 copies of the target and 27 look-alikes.
         */
        private const val CELLS = 32
        private const val TARGETS = 5
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_concentration
    }

    override val showBannerAd: Boolean
        get() = false
    override val showInterstitialAd: Boolean
        get() = true

    override fun initTypeface() {
    }

    override fun initListeners() {
    }

    override fun initPresenter() {
    }

    private val tvTarget by bindView<TextView>(R.id.tvTarget)
    private val tvScores by bindView<TextView>(R.id.tvScores)
    private val tvBest by bindView<TextView>(R.id.tvBest)
    private val progressBar by bindView<ProgressBar>(R.id.progressBar)
    private val gvNumbers by bindView<GridView>(R.id.gvNumbers)

    private val handler = Handler()
    private val rand = Random()
    private val items = ArrayList<Long>()
    /**
     * Positions already scored on this board, so tapping a found cell again neither scores nor
     * counts twice.
     */
    private val found = HashSet<Int>()
    private var target = 0L
    private var scores = 0
    private var progressCount = 0
    private var isOnPause = false
    private var orm: PultusORM? = null
    private var dialog: AlertDialog? = null

    private val tick = object : Runnable {
        override fun run() {
            // While paused, the tick keeps rescheduling itself without counting, so the round
            // resumes where it stopped.
            if (!isOnPause) {
                progressCount++
                progressBar.progress = progressCount
                // Returning without reposting stops the timer for the round.
                if (progressCount >= ROUND_SECONDS) {
                    end()
                    return
                }
            }
            handler.postDelayed(this, 1000)
        }
    }

    private val onCellClick = AdapterView.OnItemClickListener { _, view, position, id ->
        if (id == target) {
            // add returns false for a position already found, so a repeat tap on a found copy
            // changes nothing.
            if (found.add(position)) {
                view.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen))
                view.findViewById<TextView>(R.id.tvNumber).setTextColor(Color.WHITE)
                scores++
            }
        } else if (scores > 0) {
            scores--
        }
        // The score carries over to the new board. Posting defers the rebuild until this click
        // callback has returned.
        if (found.size == TARGETS) {
            gvNumbers.post { newBoard() }
        }
        showScores()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.concentration))
        setUpIconVisibility(true)
        // The same ORM instance serves the best-score read now and the save in end.
        orm = (applicationContext as App).dbInstance
        progressBar.max = ROUND_SECONDS
        tvBest.text = String.format(getString(R.string.best_s), getBest())
        startRound()
    }

    private fun startRound() {
        // A restart clears the old tick first; otherwise two ticks would run and the round would
        // count twice per second.
        handler.removeCallbacksAndMessages(null)
        // Resetting isOnPause here lets a restart from the back dialog also unpause the round.
        isOnPause = false
        progressCount = 0
        scores = 0
        progressBar.progress = 0
        showScores()
        showLoading()
        newBoard()
        handler.postDelayed({ hideLoading() }, 500)
        handler.postDelayed(tick, 1000)
    }

    private fun newBoard() {
        found.clear()
        items.clear()
        // nextInt(4500) gives 0..4499, so the target is an even four-digit number from 1000 to
        // 9998; for example 1913 gives 1000 + 3826 = 4826.
        target = (1000 + rand.nextInt(4500) * 2).toLong()
        repeat(TARGETS) { items.add(target) }
        // Look-alikes are always odd and the target even, so none of the 27 fillers can match the
        // target.
        while (items.size < CELLS) {
            items.add(lookAlike())
        }
        items.shuffle(rand)
        tvTarget.text = String.format(getString(R.string.concentration_target_s), target)
        gvNumbers.adapter = EvenNumbersAdapter(items)
        // The listener is set again with each new adapter.
        gvNumbers.onItemClickListener = onCellClick
    }

    /**
     * An odd number with the target's first three digits, the second and third of them swapped
     * half of the time. For 4826: 4821, 4283, ...
     */
    private fun lookAlike(): Long {
        val head = target / 10
        // For head 482 the swap is 400 + 2*10 + 8 = 428: the units digit moves to the tens and the
        // tens digit to the units.
        val swapped = if (rand.nextBoolean()) head else head / 100 * 100 + head % 10 * 10 + head / 10 % 10
        // nextInt(5)*2+1 is one of 1, 3, 5, 7 or 9, so the last digit is odd.
        return swapped * 10 + rand.nextInt(5) * 2 + 1
    }

    private fun showScores() {
        tvScores.text = String.format(getString(R.string.scores_s), scores)
    }

    private fun getBest(): Int {
        // Without an ORM the best is 0; an empty table makes maxOrNull return null, which also
        // maps to 0.
        val rows = orm?.find(ConcentrationTable()) ?: return 0
        return rows.map { (it as ConcentrationTable).scores }.maxOrNull() ?: 0
    }

    private fun end() {
        handler.removeCallbacksAndMessages(null)
        val row = ConcentrationTable()
        row.scores = scores
        row.dateTime = System.currentTimeMillis()
        orm?.save(row)
        orm?.close()
        startActivity(Intent(this, ConcentrationResultActivity::class.java))
        // Finishing keeps back on the results screen from returning to a round that has ended.
        finish()
    }

    override fun onDestroy() {
        // Clearing the queue keeps the tick from running against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides the menu item by its index, so this depends on the item order in the menu.
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> showInfoDialog(getString(R.string.concentration_description)).show()
            // Refresh starts over at once, and the current score is not saved.
            R.id.action_refresh -> startRound()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        isOnPause = true
        // Built once and reused on later presses. Its lambdas resume and show the description,
        // restart the round, resume, or run the inherited back handling.
        val organizer = dialog ?: OrganizerDialog.initDialog(
            this,
            {
                isOnPause = false
                showInfoDialog(getString(R.string.concentration_description)).show()
            },
            null,
            { startRound() },
            { isOnPause = false },
            { super.onBackPressed() }
        )
        dialog = organizer
        // Keeps a press while the reused dialog is open from showing it again.
        if (!organizer.isShowing) {
            organizer.show()
        }
    }
}
