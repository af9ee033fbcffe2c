/*
 * Runs a timed flash-words drill: four random words from WordsFetcher are shown together, hidden,
 * replaced and shown again at an interval set by the speed, while a CountDownTimer counts down the
 * training duration. Control loops through startFlash, which shows the words and posts runTop on
 * handlerTop; runTop hides them, draws a new set and posts restart, which calls startFlash again.
 * The flags isPause and timerIsRunning are shared by this loop and by the pause, refresh and
 * back-dialog paths, and decide whether a step may run or a new timer may start. When the
 * countdown ends, progress is written either to course prefs or to the NeuralStep table, and the
 * screen closes.
 */
package com.welrelio.reader.reader.ui.component.neuralAccelerator.flashWords

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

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

class FlashWordsThreeActivity : BaseActivity() {

    override val showBannerAd: Boolean
        get() = false

    override val showInterstitialAd: Boolean
        get() = true


    private val tvOne: TextView by bindView(R.id.tvOne)
    private val tvTwo: TextView by bindView(R.id.tvTwo)
    private val tvThree: TextView by bindView(R.id.tvThree)
    private val tvFour: TextView by bindView(R.id.tvFour)
    private val tvSpeed: TextView by bindView(R.id.tvSpeed)
    internal val tvTime: TextView by bindView(R.id.tvTime)

    private val ivSpeedDown: ImageView by bindView(R.id.ivSpeedDown)
    private val ivSpeedUp: ImageView by bindView(R.id.ivSpeedUp)

    private val rlOne: RelativeLayout by bindView(R.id.rlOne)

    /**
     * Words per minute shown in tvSpeed; the buttons move it by 50 between 200 and 3000, and
     * unpaid users stop at 300.
     */
    private var speed = 200
    private var timerIsRunning = false
    private var timer: CountDownTimer? = null
    private var orm: PultusORM? = null
    /**
     * Fetched once in onCreate; genWords draws every word set from it.
     */
    private var words: WordsFetcher.WordList? = null

    private var listWords: ArrayList<String>? = null

    /**
     * Remaining countdown in milliseconds; onTick overwrites it, so a timer rebuilt after a pause
     * resumes where the old one stopped, and refresh resets it to the full duration.
     */
    internal var total = NeuralAcceleratorStartActivity.TRAINING_DURATION_IN_MILLIS
    internal var isModuleTraining = false

    /**
     * Lets the result be recorded at most once, even if the countdown finishes again.
     */
    internal var wasFinished = false
    private var isPause = false

    /**
     * Carries the flash loop; removing its callbacks stops the loop but not the 500 ms post made
     * on a separate Handler in startFlash.
     */
    internal var handlerTop = Handler()
    internal var runTop: Runnable = Runnable {
        if (!isPause) {
            hideTop()
            listWords = genWords(4)
            // The 100 ms gap leaves the screen blank before restart shows the new set.
            handlerTop.postDelayed(restart, 100L)
        }
    }
    internal var restart: Runnable = Runnable {
        startFlash()
    }

    override fun initPresenter() {}

    override fun getLayoutId(): Int = R.layout.activity_flash_three_words

    override fun initListeners() {
        ivSpeedDown.setOnClickListener {
            if (speed > 200) {
                speed -= 50
                tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())
            }
        }
        ivSpeedUp.setOnClickListener {
            if (speed < 3000) {
                // Unpaid users at 300 or more get the purchase dialog instead of a higher speed.
                if (speedViolation()) {
                    showMoneyMakerDialog()
                } else {
                    speed += 50
                    tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())
                }
            }
        }

        // Tapping the layout toggles between pause and resume.
        rlOne.setOnClickListener {
            if (!isPause) {
                pauseTimer()
            } else {
                resumeTimer()
            }
        }
    }


    private fun pauseTimer() {
        // Stops the countdown, then removes both loop steps so the words do not change while
        // paused.
        cancelTimer()
        isPause = true
        handlerTop.removeCallbacks(runTop)
        handlerTop.removeCallbacks(restart)
    }

    private fun resumeTimer() {
        isPause = false
        // startFlash shows the same listWords again and schedules the next cycle; timer() then
        // restarts the countdown from the remaining total.
        startFlash()
        timer()
    }

    fun speedViolation(): Boolean {
        if (speed >= 300 && !PurchaseController.isPayed()) {
            return true
        }
        return false
    }

    override fun initTypeface() {
        tvSpeed.typeface = Fonts.Roboto.regular(this)
        tvTime.typeface = Fonts.Roboto.regular(this)
        tvOne.typeface = Fonts.Roboto.regular(this)
        tvTwo.typeface = Fonts.Roboto.regular(this)
        tvThree.typeface = Fonts.Roboto.regular(this)
        tvFour.typeface = Fonts.Roboto.regular(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        title = getString(R.string.flash_words)
        orm = (application as App).dbInstance
        // Any IS_MODULE_TRAINING extra, whatever its value, routes the finish through
        // endAsModuleTraining.
        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
        }
        words = WordsFetcher.getWords(this)
        speed = Prefs.getInstance(this).neuralSpeedFlash_3
        // A stored speed of 300 or more is lowered to 300 when the user has not paid.
        if (speedViolation()) {
            speed = 300
        }
        tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())
        // The loading view stays until the 500 ms post in startFlash hides it.
        showLoading()
        listWords = genWords(4)
        startFlash()
    }

    private fun countDelayBasedOnSpeed(): Long {
        // This equals twice 600000 divided by speed, in milliseconds: 200 gives 3000 × 2 = 6000 ms
        // per cycle, 300 gives 4000 ms and 3000 gives 400 ms. Speed is read at each cycle, so a
        // change applies from the next one.
        return (60f / speed * 10000).toLong() * 2
    }

    private fun startFlash() {
        if (!isPause) {
            tvOne.text = listWords!![0]
            tvTwo.text = listWords!![1]
            tvThree.text = listWords!![2]
            tvFour.text = listWords!![3]
            showTop()
            // Posted on a new Handler, so the pause paths cannot remove it; timer() ignores the
            // call while a countdown is running or the screen is paused.
            Handler().postDelayed({ hideLoading(); timer() }, 500)
            handlerTop.postDelayed(runTop, countDelayBasedOnSpeed())
        }
    }

    private fun hideTop() {
        tvOne.visibility = View.INVISIBLE
        tvTwo.visibility = View.INVISIBLE
        tvThree.visibility = View.INVISIBLE
        tvFour.visibility = View.INVISIBLE
    }

    private fun showTop() {
        tvOne.visibility = View.VISIBLE
        tvTwo.visibility = View.VISIBLE
        tvThree.visibility = View.VISIBLE
        tvFour.visibility = View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
        // The speed is saved every time, but the pause steps are skipped when the screen is
        // already paused. The posted runnables and a pending restart from refresh are dropped
        // either way.
        Prefs.getInstance(this).neuralSpeedFlash_3 = speed
        handlerTop.removeCallbacksAndMessages(null)
        if (!isPause) {
            cancelTimer()
            isPause = true
        }
    }

    private fun refresh() {
        cancelTimer()
        isPause = true
        // Resets the countdown so the new run starts from the full duration.
        total = NeuralAcceleratorStartActivity.TRAINING_DURATION_IN_MILLIS
        showLoading()
        handlerTop.removeCallbacks(runTop)
        handlerTop.removeCallbacks(restart)
        // After 500 ms the pause is lifted, a fresh word set is drawn, and the flash loop and a
        // new countdown both start.
        handlerTop.postDelayed({
            isPause = false
            listWords = genWords(4)
            startFlash()
            timer()
        }, 500)
    }

    private fun genWords(count: Int): ArrayList<String> {
        val list = ArrayList<String>()
        val random = Random()
        for (i in 0..count) {
            // Each index is drawn independently, so the same word can appear more than once in a
            // set.
            list.add(words?.get(random.nextInt(words!!.size))?.word.toString())
        }
        return list
    }

    private fun timer() {
        if (!timerIsRunning && !isPause) {
            timerIsRunning = true
            // Ticks every 100 ms, starting from the remaining total rather than the full duration.
            timer = object : CountDownTimer(total, 100) {
                override fun onFinish() {
                    handlerTop.removeCallbacks(runTop)
                    handlerTop.removeCallbacks(restart)
                    // The flash loop is stopped first; wasFinished then lets only the first finish
                    // record a result.
                    if (wasFinished) {
                        return
                    }
                    wasFinished = true
                    if (isModuleTraining) {
                        endAsModuleTraining()
                    } else {
                        end()
                    }
                }

                override fun onTick(millis: Long) {
                    total = millis
                    // Milliseconds past the whole second: for 12345 ms this is 345, so the label
                    // shows 12.3.
                    val ms = TimeUnit.MILLISECONDS.toMillis(millis) -
                            TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millis))
                    runOnUiThread {
                        tvTime.text =
                                String.format(getString(R.string.timer_s), "${total / 1000}.${(ms / 100).toInt()}")
                    }
                }
            }
            timer?.start()
        }
    }

    internal fun endAsModuleTraining() {
        // Reads the saved course step, using 7 when prefs is null, and stores it plus one before
        // closing without a result screen.
        var courseNeuralStep = prefs?.courseNeuralStep ?: 7
        prefs?.let {
            it.saveCourseNeuralStep(++courseNeuralStep)
        }
        finish()
    }

    /**
     * Moves the "current" flag from step 7, the one played here, to the next one and marks that
     * next step as opened, if step 7 is still current.
     */
    internal fun end() {
        var i = 0
        val list = orm!!.find(NeuralStep())
        while (i < list.size) {
            val step = list[i] as NeuralStep
            // Only index 7 is examined, and reading list[i + 1] needs at least nine stored steps.
            if (i == 7) {
                val nextStep = list[i + 1] as NeuralStep
                if (step.current) {
                    val condition = PultusORMCondition.Builder()
                            .eq("id", step.id)
                            .build()
                    orm!!.update(
                            NeuralStep(),
                            PultusORMUpdater.Builder().condition(condition).set("current", 0).build()
                    )
                    val nextCondition = PultusORMCondition.Builder()
                            .eq("id", nextStep.id)
                            .build()
                    orm!!.update(
                            NeuralStep(),
                            PultusORMUpdater.Builder()
                                    .condition(nextCondition).set("current", 1).set("opened", 1).build()
                    )
                    // Stops once the flag has moved; if step 7 is not current, the loop simply
                    // runs to the end.
                    break
                }
            }
            i++
        }
        val intent = Intent(this, NeuralResultActivity::class.java)
        // Opens the result screen with type 3 and CURRENT 0, and closes this one whether or not a
        // step changed.
        intent.putExtra(NeuralResultActivity.TYPE, 3)
        intent.putExtra(NeuralResultActivity.CURRENT, 0)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        // Stops the flash loop and the countdown so that neither posts work, nor reaches end(),
        // after the activity is destroyed.
        handlerTop.removeCallbacks(runTop)
        handlerTop.removeCallbacks(restart)
        cancelTimer()
        super.onDestroy()
    }

    private fun cancelTimer() {
        // Clearing the flag first lets a later timer() call build a new countdown from total.
        timerIsRunning = false
        timer?.cancel()
    }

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
        menu?.let {
            // Hides the third item of the menu, whichever action the menu resource puts there.
            it.getItem(2)?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // Back opens the dialog instead of leaving at once.
        showDialog()
    }

    private var dialog: AlertDialog? = null

    private fun showDialog() {
        // Pausing first keeps the countdown and the flash loop from running while the dialog is
        // open.
        pauseTimer()
        if (!getDialog().isShowing) {
            getDialog().show()
        }
    }

    /**
     * Builds the dialog on first use and reuses it afterwards.
     */
    private fun getDialog(): AlertDialog = dialog ?: initDialog().also { dialog = it }

    private fun initDialog(): AlertDialog {
        // The callbacks are passed to OrganizerDialog in this order: resume and open the
        // description, none, refresh, resume, and the inherited back behaviour.
        return OrganizerDialog.initDialog(
                this,
                {
                    resumeTimer()
                    onInfoBtnClick()
                },
                null,
                {
                    refresh()
                },
                {
                    resumeTimer()
                },
                {
                    super.onBackPressed()
                }
        )
    }
}
