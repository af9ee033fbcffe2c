/*
 * Runs a timed reading drill that shows a block of random words, holds it for a time set by the
 * speed, then shows the next block while a countdown runs for the session. start() shows a block
 * and posts run after the display delay, run posts restart 100 ms later, and restart calls start()
 * again, so blocks keep cycling until pause() removes both callbacks and cancels the timer. total
 * carries the remaining time across pause and resume, because each new CountDownTimer starts from
 * it, and refresh() sets it back to the full duration. When the countdown ends, either the saved
 * course step is advanced or the NeuralStep rows are updated and the result screen opens.
 */
package com.welrelio.reader.reader.ui.component.neuralAccelerator.wordsBlock

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.controllers.PurchaseController
import com.welrelio.reader.reader.repositories.entities.NeuralStep
import com.welrelio.reader.reader.repositories.local.fetchers.WordsFetcher
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.neuralAccelerator.neuralDescription.NeuralDescriptionActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.neuralResult.NeuralResultActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.NeuralAcceleratorStartActivity
import com.welrelio.reader.reader.ui.component.training.dialog.OrganizerDialog
import com.welrelio.reader.reader.util.Fonts
import com.welrelio.reader.reader.util.Prefs

import java.util.Random
import java.util.concurrent.TimeUnit

import kotterknife.bindView

import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition
import ninja.sakib.pultusorm.core.PultusORMUpdater

class WordsBlockActivity : BaseActivity() {
    override val showInterstitialAd = true
    override val showBannerAd = false

    private val ivSpeedUp: ImageView by bindView(R.id.ivSpeedUp)
    private val ivSpeedDown: ImageView by bindView(R.id.ivSpeedDown)
    private val ivAdd: ImageView by bindView(R.id.ivAdd)
    private val ivRemove: ImageView by bindView(R.id.ivRemove)
    private val tvWords: TextView by bindView(R.id.tvWords)
    private val tvTime: TextView by bindView(R.id.tvTime)
    private val tvSpeed: TextView by bindView(R.id.tvSpeed)
    private val tvWordsCount: TextView by bindView(R.id.tvWordsCount)
    private val root: ConstraintLayout by bindView(R.id.root)

    private var dialog: AlertDialog? = null
    /**
     * True while cycling is stopped; timer() will not start a countdown while it is set, and a tap
     * on root flips between pause() and resume().
     */
    private var isPause = false
    private var isModuleTraining = false
    /**
     * Loaded in onCreate; genWords() dereferences it with !!, so it must be set before the first
     * start().
     */
    private var words: WordsFetcher.WordList? = null
    private var orm: PultusORM? = null

    /**
     * Every display callback is posted on this one handler, so pause() and onPause() can drop them
     * all from one place.
     */
    private var handler = Handler()
    private var timer: CountDownTimer? = null
    /**
     * start() calls timer() on every cycle, so this flag stops a second CountDownTimer being made
     * while one is already counting.
     */
    private var timerIsRunning = false
    /**
     * The buttons keep this between 1 and 80.
     */
    private var wordsCount = 1
    /**
     * The buttons move this in steps of 50 between 200 and 3000; onCreate replaces it with the
     * saved value.
     */
    private var speed = 200
    /**
     * Never reset, so the end logic in onFinish runs at most once for each activity instance.
     */
    private var wasFinished = false
    /**
     * Remaining session time in ms, overwritten on every tick.
     */
    private var total: Long = NeuralAcceleratorStartActivity.TRAINING_DURATION_IN_MILLIS

    private var run = Runnable {
        handler.postDelayed(restart, 100)
    }

    private var restart = Runnable { this.start() }

    override fun initListeners() {
        ivRemove.setOnClickListener {
            if (wordsCount > 1) {
                wordsCount--
                tvWordsCount.text = String.format(getString(R.string.words_s), "$wordsCount")
            }
        }

        ivAdd.setOnClickListener {
            if (wordsCount < 80) {
                wordsCount++
                tvWordsCount.text = String.format(getString(R.string.words_s), "$wordsCount")
            }
        }

        ivSpeedDown.setOnClickListener {
            if (speed > 200) {
                speed -= 50
                tvSpeed.text = String.format(getString(R.string.speed_s), "$speed")
            }
        }

        ivSpeedUp.setOnClickListener {
            if (speed < 3000) {
                // Unpaid users stop at 300: from 250 a tap gives 300, and the next tap shows the
                // purchase dialog instead of raising the speed.
                if (speedViolation()) {
                    showMoneyMakerDialog()
                } else {
                    speed += 50
                    tvSpeed.text = String.format(getString(R.string.speed_s), "$speed")
                }
            }
        }

        root.setOnClickListener {
            if (!isPause) {
                pause()
            } else resume()
        }
    }

    fun speedViolation() = speed >= 300 && !PurchaseController.isPayed()

    override fun initTypeface() {
        tvSpeed.typeface = Fonts.Roboto.regular(this)
        tvTime.typeface = Fonts.Roboto.regular(this)
        tvWordsCount.typeface = Fonts.Roboto.regular(this)
        tvWords.typeface = Fonts.Roboto.regular(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.words_block)
        setUpIconVisibility(true)

        // Only the presence of the extra is checked, not its value.
        if (intent.hasExtra("IS_MODULE_TRAINING")) isModuleTraining = true

        orm = (application as App).dbInstance
        words = WordsFetcher.getWords(this)
        speed = Prefs.getInstance(this).neuralSpeedWordPairs

        // A saved speed above the free limit is clamped, for example 500 becomes 300 for an unpaid
        // user.
        if (speedViolation()) speed = 300

        tvSpeed.text = String.format(getString(R.string.speed_s), "$speed")

        resume()
    }

    // How long one block of words stays on screen at the current speed
    private fun countDelayBasedOnSpeed() = (60f / (speed / 2) * 1000 * wordsCount).toLong()

    private fun start() {
        tvWords.text = genWords()

        // The countdown starts 500 ms after the words appear; while a countdown is already
        // running, timer() does nothing.
        handler.postDelayed({
            hideLoading()
            timer()
        }, 500)

        // Example: speed 200 and 3 words gives 60 / (200 / 2) × 1000 × 3 = 1800 ms, where speed /
        // 2 uses integer division before the float division.
        handler.postDelayed(run, countDelayBasedOnSpeed())
    }

    private fun pause() {
        // The speed is saved on every pause, so it comes back in the next session.
        Prefs.getInstance(this).neuralSpeedWordPairs = speed
        isPause = true
        cancelTimer()
        // The loop can be in either the run or the restart stage, so both must be removed to stop
        // it.
        handler.removeCallbacks(run)
        handler.removeCallbacks(restart)
    }

    private fun cancelTimer() {
        timerIsRunning = false
        timer?.cancel()
    }

    private fun resume() {
        isPause = false
        start()
    }

    override fun onPause() {
        super.onPause()
        pause()
        // A pending restart from refresh is dropped too; a tap resumes.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        pause()
        super.onDestroy()
    }

    /**
     * Restarts the session from the full duration, with a loading state and a 500 ms wait before
     * the first new block.
     */
    private fun refresh() {
        showLoading()
        cancelTimer()
        total = NeuralAcceleratorStartActivity.TRAINING_DURATION_IN_MILLIS
        handler.removeCallbacks(run)
        handler.removeCallbacks(restart)
        handler.postDelayed({
            isPause = false
            start()
        }, 500)
    }

    /**
     * Picks wordsCount words at random with replacement, so a block can repeat a word, and joins
     * them with single spaces; an empty word list makes nextInt throw.
     */
    private fun genWords(): String {
        var result = ""

        val random = Random()

        for (i in 0 until wordsCount) {
            val word = if (i == 0) words!![random.nextInt(words!!.size)].word
            else " " + words!![random.nextInt(words!!.size)].word
            result += word
        }

        return result
    }

    /**
     * Makes a fresh countdown from total with 100 ms ticks, so a resumed session continues from
     * the time left at the pause.
     */
    private fun timer() {
        if (!timerIsRunning && !isPause) {
            with(timer) {
                timerIsRunning = true
                timer = object : CountDownTimer(
                    total, 100
                ) {
                    override fun onFinish() {
                        if (wasFinished) return
                        wasFinished = true
                        if (isModuleTraining) endAsModuleTraining() else end()
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        total = millisUntilFinished

                        // Sub-second remainder, e.g. 12345 ms gives 12345 − 12000 = 345, and the
                        // display shows "12.3".
                        val millis = TimeUnit.MILLISECONDS.toMillis(millisUntilFinished) - TimeUnit.SECONDS.toMillis(
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        )

                        runOnUiThread {
                            tvTime.text = String.format(getString(R.string.timer_s), "${total / 1000}.${(millis / 100).toInt()}")
                        }
                    }
                }
                timer?.start()
            }
        }
    }


    private fun endAsModuleTraining() {
        // When prefs is null nothing is saved and the activity only finishes; otherwise the step
        // goes up by one from the stored value, or from 8 if that value is null.
        with(prefs) {
            var courseNeuralStep = this?.courseNeuralStep ?: 8

            this?.apply {
                ++courseNeuralStep
                saveCourseNeuralStep(courseNeuralStep)
            }
        }
        finish()
    }

    private fun end() {
        // A null orm makes the !! below throw; this needs at least ten rows, since index 9 is read
        // as the next step.
        val neuralSteps = orm?.find(NeuralStep())
        for (i in 0 until neuralSteps!!.size) {
            val step = neuralSteps[i] as NeuralStep
            // Only step 8, the one played here, hands over to step 9.
            if (i == 8) {
                val nextStep = neuralSteps[i + 1] as NeuralStep
                // Only when step 8 is current does current move to step 9, which is also marked
                // opened; otherwise no rows change.
                if (step.current) {
                    orm?.update(
                        NeuralStep(),
                        PultusORMUpdater.Builder().condition(
                            PultusORMCondition.Builder()
                                .eq("id", step.id)
                                .build()
                        ).set("current", 0)
                            .build()
                    )

                    orm?.update(
                        NeuralStep(),
                        PultusORMUpdater.Builder().condition(
                            PultusORMCondition.Builder()
                                .eq("id", nextStep.id)
                                .build()
                        ).set("current", 1).set("opened", 1)
                            .build()
                    )
                    break
                }
            }
        }

        val next = Intent(this@WordsBlockActivity, NeuralResultActivity::class.java)
        next.putExtra(NeuralResultActivity.TYPE, 4)
        next.putExtra(NeuralResultActivity.CURRENT, 0)
        startActivity(next)
        finish()
        // Called after finish() so that no pending block or countdown outlives the activity.
        pause()
    }


    override fun getLayoutId() = R.layout.activity_words_block

    override fun initPresenter() {}

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> onInfoBtnClick()
            R.id.action_refresh -> refresh()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onInfoBtnClick() {
        startActivity(Intent(this, NeuralDescriptionActivity::class.java))
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides the menu item at index 2 for this screen.
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Back pauses and asks through the dialog instead of leaving at once.
     */
    override fun onBackPressed() {
        showDialog()
    }

    private fun showDialog() {
        pause()
        if (!getDialog().isShowing)
            getDialog().show()
    }

    /**
     * Built once on first use and reused, so repeated back presses do not stack dialogs.
     */
    private fun getDialog(): AlertDialog {
        return dialog ?: initDialog().also { dialog = it }
    }

    /**
     * The callbacks in order: resume and open the description, none, restart the session, resume,
     * and leave through the default back handling.
     */
    private fun initDialog() = OrganizerDialog.initDialog(this, {
        resume()
        onInfoBtnClick()
    }, null, {
        refresh()
    }, {
        resume()
    }, {
        super.onBackPressed()
    })
}
