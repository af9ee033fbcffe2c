/*
 * Runs a timed flash-words drill in which twelve text views, laid out as three rows of four, show
 * random words. Only one row is visible at a time, and the rows take turns with a delay set by the
 * chosen speed. onCreate loads the word list, draws the words and calls startFlash, which fills
 * the top row and posts runTop. runTop posts runMiddle, runMiddle posts runBottom, and runBottom
 * draws a fresh list and calls startFlash again. A CountDownTimer started by timer() counts down
 * total; when it finishes, the session either advances the course step in prefs or updates
 * NeuralStep rows and opens the result screen. Every runnable, startFlash and timer() check the
 * shared isPause flag, which pause, refresh, onPause and the back dialog set before they remove
 * callbacks.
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
import kotterknife.bindView
import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition
import ninja.sakib.pultusorm.core.PultusORMUpdater
import java.util.Random
import java.util.concurrent.TimeUnit

class FlashWordsFirstActivity : BaseActivity() {
    override fun initListeners() {
        // Speed moves in steps of 50 between 200 and 1000. Going down stops at 200, so 250 becomes
        // 200 and 200 stays where it is.
        ivSpeedDown.setOnClickListener {
            if (speed > 200) {
                speed -= 50
                tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())
            }
        }
        // Going up is refused once speed reaches 300 without a purchase: speedViolation then shows
        // the dialog from showMoneyMakerDialog and speed is left unchanged.
        ivSpeedUp.setOnClickListener {
            if (speed < 1000) {
                if (speedViolation()) {
                    showMoneyMakerDialog()
                } else {
                    speed += 50
                    tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())
                }
            }
        }
        // The two other rows pass their taps on to rlThree, so a tap on any row toggles pause.
        rlOne.setOnClickListener {
            rlThree.callOnClick()
        }
        rlTwo.setOnClickListener {
            rlThree.callOnClick()
        }
        rlThree.setOnClickListener {
            if (!isPause) {
                pauseTimer()
            } else {
                resumeTimer()
            }
        }
    }

    /**
     * Stops the countdown and drops the pending row runnables so no row changes while paused.
     * total keeps the remaining time for resumeTimer.
     */
    private fun pauseTimer() {
        cancelTimer()
        isPause = true
        handlerTop.removeCallbacks(runTop)
        handlerTop.removeCallbacks(runMiddle)
        handlerTop.removeCallbacks(runBottom)
    }

    private fun cancelTimer() {
        timerIsRunning = false
        timer?.cancel()
    }

    /**
     * Restarts the cycle from the top row of the current listWords, not from the row where it
     * stopped. timer() then builds a new CountDownTimer from the saved total.
     */
    private fun resumeTimer() {
        isPause = false
        startFlash(listWords!!)
        timer()
    }

    /**
     * True at 300 or above when PurchaseController.isPayed() is false. Both the speed-up button
     * and onCreate use it to cap the speed.
     */
    fun speedViolation(): Boolean {
        return speed >= 300 && !PurchaseController.isPayed()
    }

    override fun initTypeface() {
        tvSpeed.typeface = Fonts.Roboto.regular(this)
        tvTime.typeface = Fonts.Roboto.regular(this)
        tvOne.typeface = Fonts.Roboto.regular(this)
        tvTwo.typeface = Fonts.Roboto.regular(this)
        tvThree.typeface = Fonts.Roboto.regular(this)
        tvFour.typeface = Fonts.Roboto.regular(this)
        tvFive.typeface = Fonts.Roboto.regular(this)
        tvSix.typeface = Fonts.Roboto.regular(this)
        tvSeven.typeface = Fonts.Roboto.regular(this)
        tvEight.typeface = Fonts.Roboto.regular(this)
    }

    private val tvOne: TextView by bindView(R.id.tvOne)
    private val tvTwo: TextView by bindView(R.id.tvTwo)
    private val tvThree: TextView by bindView(R.id.tvThree)
    private val tvFour: TextView by bindView(R.id.tvFour)
    private val tvFive: TextView by bindView(R.id.tvFive)
    private val tvSix: TextView by bindView(R.id.tvSix)
    private val tvSeven: TextView by bindView(R.id.tvSeven)
    private val tvEight: TextView by bindView(R.id.tvEight)
    private val tvNine: TextView by bindView(R.id.tvNine)
    private val tvTen: TextView by bindView(R.id.tvTen)
    private val tvEleven: TextView by bindView(R.id.tvEleven)
    private val tvTwelve: TextView by bindView(R.id.tvTwelve)


    private val tvSpeed: TextView by bindView(R.id.tvSpeed)
    internal val tvTime: TextView by bindView(R.id.tvTime)

    private val ivSpeedDown: ImageView by bindView(R.id.ivSpeedDown)
    private val ivSpeedUp: ImageView by bindView(R.id.ivSpeedUp)

    private val root: ConstraintLayout by bindView(R.id.root)

    private val rlOne: RelativeLayout by bindView(R.id.rlOne)
    private val rlTwo: RelativeLayout by bindView(R.id.rlTwo)
    private val rlThree: RelativeLayout by bindView(R.id.rlThree)

    /**
     * The words of the current cycle: indexes 0–3 fill the top row, 4–7 the middle row and 8–11
     * the bottom row.
     */
    private var listWords: ArrayList<String>? = null

    private var words: WordsFetcher.WordList? = null

    private var speed = 200

    /**
     * Remaining drill time in milliseconds. onTick overwrites it, so a timer built after a pause
     * continues where it stopped, and refresh resets it to the full duration.
     */
    internal var total = NeuralAcceleratorStartActivity.TRAINING_DURATION_IN_MILLIS

    private var timer: CountDownTimer? = null

    /**
     * Guards timer() so the repeated calls that startFlash posts never start a second
     * CountDownTimer while one is running.
     */
    internal var timerIsRunning = false

    /**
     * Set on the first onFinish so the end logic runs only once.
     */
    internal var wasFinished = false

    /**
     * Created while the activity is constructed, so it posts to the main thread. The row runnables
     * and the refresh restart all go through it, so they can be removed together.
     */
    private var handlerTop: Handler = Handler()
    /**
     * Each row runnable returns at once when paused. This also stops the chain, because the next
     * row is only posted at the end of the current one.
     */
    private var runTop: Runnable = object : Runnable {
        override fun run() {
            if (isPause) {
                return
            }
            showTop()
            hideMiddle()
            hideBottom()
            handlerTop.postDelayed(runMiddle, countDelayBasedOnSpeed())
        }
    }

    private var runMiddle: Runnable = object : Runnable {
        override fun run() {
            if (isPause) {
                return
            }
            // The middle and bottom rows get their text only when they are shown, while startFlash
            // sets the top row's text earlier.
            tvFive.text = listWords!![4]
            tvSix.text = listWords!![5]
            tvSeven.text = listWords!![6]
            tvEight.text = listWords!![7]
            hideTop()
            hideBottom()
            showMiddle()
            handlerTop.postDelayed(runBottom, countDelayBasedOnSpeed())
        }
    }

    private var runBottom: Runnable = object : Runnable {
        override fun run() {
            if (isPause) {
                return
            }
            tvNine.text = listWords!![8]
            tvTen.text = listWords!![9]
            tvEleven.text = listWords!![10]
            tvTwelve.text = listWords!![11]
            hideTop()
            hideMiddle()
            showBottom()
            // A new random list is drawn here, so each pass through the three rows shows fresh
            // words. startFlash then schedules the next runTop.
            listWords = genWords(12)
            startFlash(listWords!!)
        }
    }

    /**
     * Per-row delay in ms. At speed 200: 60/200·10000/3 = 1000, doubled to 2000. At 1000 it is
     * 200, doubled to 400. At 300 the float 666.67 is cut to 666, giving 1332.
     */
    private fun countDelayBasedOnSpeed() = (60f / speed * 10000f / 3f).toLong() * 2

    /**
     * Does nothing while paused, so a call from resume, refresh or runBottom only takes effect
     * once isPause is cleared.
     */
    private fun startFlash(listWords: ArrayList<String>) {
        if (isPause) {
            return
        }

        tvOne.text = listWords[0]
        tvTwo.text = listWords[1]
        tvThree.text = listWords[2]
        tvFour.text = listWords[3]

        // This is posted on a new Handler rather than on handlerTop, so the removals in
        // pauseTimer, onPause and onDestroy leave it in place. It runs on every cycle, and timer()
        // returns early if a timer is already running or the session is paused.
        Handler().postDelayed({
            hideLoading()
            timer()
        }, 500)
        // The top row appears one delay after this call, not at once.
        handlerTop.postDelayed(runTop, countDelayBasedOnSpeed())
    }

    private fun hideTop() {
        tvOne.visibility = View.INVISIBLE
        tvTwo.visibility = View.INVISIBLE
        tvThree.visibility = View.INVISIBLE
        tvFour.visibility = View.INVISIBLE
    }

    private fun hideMiddle() {
        tvFive.visibility = View.INVISIBLE
        tvSix.visibility = View.INVISIBLE
        tvSeven.visibility = View.INVISIBLE
        tvEight.visibility = View.INVISIBLE
    }

    private fun hideBottom() {
        tvNine.visibility = View.INVISIBLE
        tvTen.visibility = View.INVISIBLE
        tvEleven.visibility = View.INVISIBLE
        tvTwelve.visibility = View.INVISIBLE
    }

    private fun showTop() {
        tvOne.visibility = View.VISIBLE
        tvTwo.visibility = View.VISIBLE
        tvThree.visibility = View.VISIBLE
        tvFour.visibility = View.VISIBLE
    }

    private fun showMiddle() {
        tvFive.visibility = View.VISIBLE
        tvSix.visibility = View.VISIBLE
        tvSeven.visibility = View.VISIBLE
        tvEight.visibility = View.VISIBLE
    }

    private fun showBottom() {
        tvNine.visibility = View.VISIBLE
        tvTen.visibility = View.VISIBLE
        tvEleven.visibility = View.VISIBLE
        tvTwelve.visibility = View.VISIBLE
    }

    /**
     * Shared pause flag, read by every row runnable, startFlash and timer(). pauseTimer, onPause
     * and refresh set it to true.
     */
    private var isPause = false

    override val showInterstitialAd: Boolean = true

    override fun onPause() {
        super.onPause()

        Prefs.getInstance(this).neuralSpeedFlash_1 = speed
        // The row runnables and a pending restart from refresh are all dropped. The session stays
        // paused until the user taps one of the rows.
        handlerTop.removeCallbacksAndMessages(null)
        if (!isPause) {
            cancelTimer()
            isPause = true
        }
    }

    /**
     * Restarts the drill with the full duration and new words, showing the loading view in the
     * meantime.
     */
    private fun refresh() {
        cancelTimer()
        isPause = true
        total = NeuralAcceleratorStartActivity.TRAINING_DURATION_IN_MILLIS
        showLoading()
        handlerTop.removeCallbacks(runTop)
        handlerTop.removeCallbacks(runMiddle)
        handlerTop.removeCallbacks(runBottom)
        // isPause stays true during this 500 ms gap so any pending row runnable returns without
        // drawing. The restart is posted on handlerTop, so onPause drops it if it is still pending.
        handlerTop.postDelayed({
            isPause = false
            val list = genWords(12)
            listWords = list
            startFlash(list)
            timer()
        }, 500)
    }

    /**
     * Picks each word on its own at random from words, so the same word can appear more than once.
     */
    private fun genWords(count: Int): ArrayList<String> {
        val list = ArrayList<String>()
        val r = Random()
        for (i in 0..count) {
            val word = words?.get(r.nextInt(words!!.size))?.word
            list.add(word.toString())
        }

        return list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setUpIconVisibility(true)

        title = getString(R.string.flash_words)
        orm = (application as App).dbInstance

        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
        }

        words = WordsFetcher.getWords(this)

        // Restores the speed saved in onPause. A speed of 300 or more is set back to 300 when
        // speedViolation holds.
        speed = Prefs.getInstance(this).neuralSpeedFlash_1
        if (speedViolation()) {
            speed = 300
        }

        tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())

        // The middle and bottom rows are hidden before the first cycle; runTop shows the top row.
        showLoading()
        hideMiddle()
        hideBottom()
        listWords = genWords(12)
        startFlash(listWords!!)
    }

    /**
     * Both guards are needed: timer() is called from every startFlash post, and a timer must not
     * start while the session is paused.
     */
    private fun timer() {
        if (timerIsRunning || isPause) {
            return
        }
        timerIsRunning = true
        // Ticks every 100 ms over the remaining total.
        timer = object : CountDownTimer(total, 100) {
            override fun onFinish() {
                timerIsRunning = false
                if (wasFinished) {
                    return
                }
                wasFinished = true
                // Course mode applies when onCreate found the IS_MODULE_TRAINING extra.
                if (isModuleTraining) {
                    endAsModuleTraining()
                } else {
                    end()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                total = millisUntilFinished
                // ms is the part below a whole second. With 12345 left, toSeconds gives 12, so ms
                // = 12345 − 12000 = 345 and the label reads 12.3.
                val ms = TimeUnit.MILLISECONDS.toMillis(millisUntilFinished) - TimeUnit.SECONDS.toMillis(
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                )
                runOnUiThread {
                    tvTime.text = String.format(
                        getString(R.string.timer_s),
                        "${total / 1000}.${(ms / 100).toInt()}"
                    )
                }
            }
        }.apply {
            start()
        }
    }

    internal fun endAsModuleTraining() {
        // Falls back to 5 when prefs or the stored step is null, in which case the saved step
        // becomes 6.
        val neuralStep = prefs?.courseNeuralStep ?: 5

        prefs?.saveCourseNeuralStep(neuralStep + 1)

        finish()
    }

    internal fun end() {
        // Loads all NeuralStep rows. The loop relies on their list order, with index 5 as this
        // drill and index 6 as the next one.
        val neuralSteps = orm?.find(NeuralStep())
        // Only step 5, the one played here, is moved on, and only while it is still current.
        for (step in 0 until neuralSteps!!.size) {
            val neuralStep = neuralSteps[step] as NeuralStep
            if (step == 5) {
                val neuralStepNext = neuralSteps[step + 1] as NeuralStep
                if (neuralStep.current) {
                    val conditionCurrent =
                        PultusORMCondition.Builder().eq("id", neuralStep.id).build()
                    // Two separate updates: the first clears current on this step, and the second
                    // sets current and opened on the next step.
                    orm?.update(
                        NeuralStep(), PultusORMUpdater.Builder()
                            .condition(conditionCurrent)
                            .set("current", 0)
                            .build()
                    )

                    //next
                    val conditionNext =
                        PultusORMCondition.Builder().eq("id", neuralStepNext.id).build()
                    orm?.update(
                        NeuralStep(), PultusORMUpdater.Builder()
                            .condition(conditionNext)
                            .set("current", 1)
                            .set("opened", 1)
                            .build()
                    )
                    break
                }
            }
        }
        // The result screen opens whether or not a step was advanced.
        startActivity(Intent(this, NeuralResultActivity::class.java).apply {
            putExtra(NeuralResultActivity.TYPE, 1)
            putExtra(NeuralResultActivity.CURRENT, 0)
        })
        finish()
    }

    private var orm: PultusORM? = null

    override var showBannerAd: Boolean = false

    override fun onDestroy() {
        // Stops the row chain and the countdown before the activity is torn down.
        handlerTop.removeCallbacks(runTop)
        handlerTop.removeCallbacks(runMiddle)
        handlerTop.removeCallbacks(runBottom)
        cancelTimer()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> {
                onInfoBtnClick()
            }
            R.id.action_refresh -> {
                refresh()
            }
        }

        // Items other than info and refresh, and these two as well, are then passed to the base
        // class.
        return super.onOptionsItemSelected(item)
    }

    private fun onInfoBtnClick() {
        startActivity(Intent(this@FlashWordsFirstActivity, NeuralDescriptionActivity::class.java))
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides whichever item sits at position 2 of the menu the base class builds.
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_flash_first_words
    }

    override fun initPresenter() {
    }

    internal var isModuleTraining = false

    /**
     * Back does not leave at once: the dialog pauses the drill, and only its last callback calls
     * the base onBackPressed.
     */
    override fun onBackPressed() {
        showDialog()
    }

    private var dialog: AlertDialog? = null

    private fun showDialog() {
        pauseTimer()
        if (!getDialog().isShowing) {
            getDialog().show()
        }
    }

    /**
     * The dialog is built on first use and reused after that.
     */
    private fun getDialog(): AlertDialog {
        return dialog ?: initDialog().also { dialog = it }
    }

    private fun initDialog(): AlertDialog {
        // Callbacks are passed in OrganizerDialog's order: resume and open the description, none,
        // refresh, resume, and last, leave through the base back handling.
        return OrganizerDialog.initDialog(
            this@FlashWordsFirstActivity,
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
            }
        ) {
            super.onBackPressed()
        }
    }
}
