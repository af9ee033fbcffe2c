/*
 * Runs a timed flash-word drill. Eight random words are shown as two groups of four, and the top
 * and bottom halves take turns at an interval derived from the chosen speed while a countdown runs
 * alongside. startFlash, runTop and runBottom form a loop through handlerTop, with each step
 * posting the next. Both the loop and timer() check isPause, which is set by pauseTimer, onPause,
 * refresh and the back dialog. The remaining time lives in total, so a paused countdown restarts
 * from where it stopped. When it ends, a module session advances the stored course step; otherwise
 * the NeuralStep rows are updated and the result screen opens.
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

import java.util.Random
import java.util.concurrent.TimeUnit

import kotterknife.bindView

import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition
import ninja.sakib.pultusorm.core.PultusORMUpdater

class FlashWordsTwoActivity : BaseActivity() {

    /**
     * The current batch from genWords. Indexes 0 to 3 fill the top views and 4 to 7 the bottom
     * ones. The batch is replaced only after the bottom half has taken its words.
     */
    private var listWords: ArrayList<String>? = null

    private val tvOne by bindView<TextView>(R.id.tvOne)
    private val tvTwo by bindView<TextView>(R.id.tvTwo)
    private val tvThree by bindView<TextView>(R.id.tvThree)
    private val tvFour by bindView<TextView>(R.id.tvFour)
    private val tvFive by bindView<TextView>(R.id.tvFive)
    private val tvSix by bindView<TextView>(R.id.tvSix)
    private val tvSeven by bindView<TextView>(R.id.tvSeven)
    private val tvEight by bindView<TextView>(R.id.tvEight)
    private val tvSpeed by bindView<TextView>(R.id.tvSpeed)
    internal val tvTime by bindView<TextView>(R.id.tvTime)
    private val ivSpeedDown by bindView<ImageView>(R.id.ivSpeedDown)
    private val ivSpeedUp by bindView<ImageView>(R.id.ivSpeedUp)

    private val root by bindView<ConstraintLayout>(R.id.root)
    private val rlOne by bindView<RelativeLayout>(R.id.rlOne)
    private val rlTwo by bindView<RelativeLayout>(R.id.rlTwo)

    private var orm: PultusORM? = null

    /**
     * Set by every pause path and cleared by resumeTimer or by refresh's delayed restart. While it
     * is true, runTop, runBottom, startFlash and timer() do nothing.
     */
    private var isPause: Boolean = false
    /**
     * True when the launching intent carries IS_MODULE_TRAINING at all; its value is not read.
     */
    private var isModuleTraining: Boolean = false

    private var words: WordsFetcher.WordList? = null
    /**
     * Words per minute shown in tvSpeed. The arrows move it in steps of 50 between 200 and 1500,
     * and onPause saves it to Prefs.
     */
    private var speed: Int = 200
    /**
     * Milliseconds left. onTick keeps it current, so a countdown built after a pause starts from
     * the remainder; only refresh resets it to the full duration.
     */
    var total = NeuralAcceleratorStartActivity.TRAINING_DURATION_IN_MILLIS

    /**
     * Keeps onFinish from ending the session twice.
     */
    internal var wasFinished: Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_flash_words

    override fun initPresenter() {

    }

    /**
     * Guards timer() so its several callers (startFlash's delayed post, resumeTimer and refresh)
     * create at most one running countdown. cancelTimer clears it.
     */
    private var timerIsRunning = false
    private var timer: CountDownTimer? = null

    override val showInterstitialAd: Boolean get() = true

    override val showBannerAd: Boolean get() = false

    override fun initListeners() {
        ivSpeedDown.setOnClickListener {
            // Lower bound: at 200 the tap does nothing.
            if (speed > 200) {
                speed -= 50
                tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())
            }
        }

        ivSpeedUp.setOnClickListener {
            if (speed < 1500) {
                // Without a purchase the climb stops at 300. From 250 the step is allowed, but at
                // 300 speedViolation is true and the purchase dialog shows instead.
                if (speedViolation()) {
                    showMoneyMakerDialog()
                } else {
                    speed += 50
                    tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())
                }
            }
        }

        rlTwo.setOnClickListener {
            // Both halves of the screen toggle pause through rlOne's listener.
            rlOne.callOnClick()
        }

        rlOne.setOnClickListener {
            if (!isPause) {
                pauseTimer()
            } else {
                resumeTimer()
            }
        }
    }

    private fun pauseTimer() {
        cancelTimer()
        isPause = true
        // Only the loop's runnables are removed. The delayed post in startFlash still fires, but
        // its timer() call sees isPause and does nothing.
        handlerTop.removeCallbacks(runTop)
        handlerTop.removeCallbacks(runBottom)
    }

    private fun resumeTimer() {
        isPause = false
        // Restarts the loop with the same batch, so the top words reappear and the cycle begins
        // again from the top half.
        startFlash(listWords!!)
        timer()
    }

    fun speedViolation(): Boolean {
        // True from 300 up for unpaid users. onCreate uses it to clamp a saved speed down to 300.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        title = getString(R.string.flash_words)

        orm = (application as App).dbInstance
        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
        }

        words = WordsFetcher.getWords(this)
        speed = Prefs.getInstance(this).neuralSpeedFlash_2
        if (speedViolation()) {
            speed = 300
        }

        tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())

        showLoading()

        // Only the top group is shown first; the bottom group appears when runBottom runs.
        hideBottom()
        listWords = genWords(8)
        startFlash(listWords!!)

    }

    // Delay between word groups, shrinking as the speed grows
    private fun countDelayBasedOnSpeed(): Long {
        val speedInSymbols = speed.toFloat()
        // Interval in ms for each half. At 200, 60/200·10000/2 = 1500, doubled to 3000; 300 gives
        // 2000 and 1500 gives 400. The float is truncated to Long before doubling, so the result
        // is always even.
        return (60.0f / speedInSymbols * 10000.0f / 2.0f).toLong().times(2)
    }

    private fun startFlash(list: ArrayList<String>) {

        if (!isPause) {

            // The top texts change here even while those views are hidden after runBottom, so the
            // new words are in place before runTop shows them.
            tvOne.text = list[0]
            tvTwo.text = list[1]
            tvThree.text = list[2]
            tvFour.text = list[3]

            // A fresh Handler outside handlerTop, so pauseTimer and onPause do not remove it. Half
            // a second in, it hides the loading view and starts the countdown, and timer()'s
            // guards keep repeated posts from starting a second countdown.
            Handler().postDelayed({
                hideLoading()
                timer()
            }, 500)

            // After one interval runTop shows the top group. When called from runBottom, this
            // interval is how long the bottom group stays on screen.
            handlerTop.postDelayed(runTop, countDelayBasedOnSpeed())

        }

    }

    private fun hideTop() {
        tvOne.visibility = View.INVISIBLE
        tvTwo.visibility = View.INVISIBLE
        tvThree.visibility = View.INVISIBLE
        tvFour.visibility = View.INVISIBLE
    }

    private fun hideBottom() {
        tvFive.visibility = View.INVISIBLE
        tvSix.visibility = View.INVISIBLE
        tvSeven.visibility = View.INVISIBLE
        tvEight.visibility = View.INVISIBLE
    }

    private fun showTop() {
        tvOne.visibility = View.VISIBLE
        tvTwo.visibility = View.VISIBLE
        tvThree.visibility = View.VISIBLE
        tvFour.visibility = View.VISIBLE
    }

    private fun showBottom() {
        tvFive.visibility = View.VISIBLE
        tvSix.visibility = View.VISIBLE
        tvSeven.visibility = View.VISIBLE
        tvEight.visibility = View.VISIBLE
    }

    override fun onPause() {
        super.onPause()

        // The speed is stored whatever its value; the next onCreate reloads it and re-clamps it
        // for unpaid users.
        Prefs.getInstance(this).neuralSpeedFlash_2 = speed

        // The posted runnables, and a pending restart from refresh, are removed, so none runs
        // again beside the cycle a resume starts. A tap on either half resumes.
        handlerTop.removeCallbacksAndMessages(null)
        if (!isPause) {
            cancelTimer()
            isPause = true
        }

    }

    private fun refresh() {

        cancelTimer()
        isPause = true
        // Only refresh puts the full duration back. It also drops the running countdown, so
        // timer() builds a new one.
        total = NeuralAcceleratorStartActivity.TRAINING_DURATION_IN_MILLIS
        showLoading()
        handlerTop.removeCallbacks(runTop)
        handlerTop.removeCallbacks(runBottom)

        // The restart goes through handlerTop, so onPause's removeCallbacksAndMessages can cancel
        // it.
        handlerTop.postDelayed({
            isPause = false
            listWords = genWords(8)
            startFlash(listWords!!)
            timer()
        }, 500)

    }

    private var handlerTop = Handler()
    /**
     * Shows the top group, hides the bottom, then schedules runBottom one interval later. While
     * paused, it ends the loop without posting anything.
     */
    private var runTop: Runnable = object : Runnable {
        override fun run() {
            if (!isPause) {
                showTop()
                hideBottom()
                handlerTop.postDelayed(runBottom, countDelayBasedOnSpeed())
            }
        }
    }

    private var runBottom: Runnable = object : Runnable {
        override fun run() {
            if (!isPause) {
                // The bottom words come from the same batch as the top ones just shown, before the
                // batch is replaced.
                tvFive.text = listWords!![4]
                tvSix.text = listWords!![5]
                tvSeven.text = listWords!![6]
                tvEight.text = listWords!![7]
                hideTop()
                showBottom()

                // A new batch and startFlash keep the loop going: the hidden top views get new
                // words and runTop is posted again.
                listWords = genWords(8)
                startFlash(listWords!!)
            }
        }
    }

    private fun genWords(count: Int): ArrayList<String> {
        val data = ArrayList<String>()
        val random = Random()

        // The range 0..count is inclusive, so count + 1 words are added; with 8 the list has nine
        // entries and only indexes 0 to 7 are read. Words are drawn with replacement, so a batch
        // can repeat a word, and an empty word list makes nextInt throw.
        for (i in 0..count) {
            data.add(words?.get(random.nextInt(words?.size!!))?.word.toString())
        }

        return data
    }

    private fun timer() {

        if (!timerIsRunning && !isPause) {
            timerIsRunning = true
            // Counts down from the remaining total, ticking every 100 ms.
            timer = object : CountDownTimer(total, 100) {

                override fun onTick(millisUntilFinished: Long) {
                    total = millisUntilFinished

                    // This holds the millisecond remainder. For 12345 ms it is 345,
                    // which shows as "12.3".
                    val millis =
                        TimeUnit.MILLISECONDS.toMillis(total) - TimeUnit.SECONDS.toMillis(
                            TimeUnit.MILLISECONDS.toSeconds(total)
                        )

                    runOnUiThread {
                        tvTime.text = String.format(
                            getString(R.string.timer_s), (total / 1000).toString() + "."
                                    + (millis / 100).toInt()
                        )
                    }
                }

                override fun onFinish() {

                    if (wasFinished) {
                        return
                    } else {
                        wasFinished = true
                    }

                    // A module session only advances the stored course step and closes. A
                    // standalone session updates the NeuralStep rows and opens the result screen.
                    if (isModuleTraining) {
                        endAsModuleTraining()
                    } else {
                        end()
                    }
                }
            }.start()
        }

    }

    internal fun endAsModuleTraining() {

        // Falls back to 6 when prefs or its stored value is null, so in that case the saved step
        // becomes 7.
        val step = prefs?.courseNeuralStep ?: 6
        prefs?.saveCourseNeuralStep(step + 1)

        finish()

    }

    internal fun end() {

        // Rows are matched by list position. When index 6 is reached, a row at index 7 must exist,
        // since it is read before the current flag is checked.
        val listSteps = orm?.find(NeuralStep())
        val totalCount = listSteps?.size

        // Only step 6, the one played here, can hand over to the next row.
        for (i in 0 until totalCount!!) {
            val step = listSteps!![i] as NeuralStep

            if (i == 6) {

                val nextStep: NeuralStep = listSteps[i + 1] as NeuralStep

                // Only when this row is current does it pass current to the next row and mark that
                // row opened; the break then ends the scan. If it is not current, nothing in the
                // table changes.
                if (step.current) {
                    val condition = PultusORMCondition.Builder()
                        .eq("id", step.id)
                        .build()

                    orm?.update(
                        NeuralStep(),
                        PultusORMUpdater.Builder()
                            .condition(condition)
                            .set("current", 0)
                            .build()
                    )

                    val nextCondition = PultusORMCondition.Builder()
                        .eq("id", nextStep.id)
                        .build()

                    orm?.update(
                        NeuralStep(),
                        PultusORMUpdater.Builder()
                            .condition(nextCondition)
                            .set("current", 1).set(
                                "opened", 1
                            )
                            .build()
                    )

                    break
                }

            }

        }

        val intent = Intent(this, NeuralResultActivity::class.java)
        // TYPE 2 and CURRENT 0 are handed to NeuralResultActivity. This activity then finishes, so
        // back does not return to the drill.
        intent.putExtra(NeuralResultActivity.TYPE, 2)
        intent.putExtra(NeuralResultActivity.CURRENT, 0)
        startActivity(intent)
        finish()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so onFinish cannot run end() after the activity is gone.
        cancelTimer()
    }

    private fun cancelTimer() {
        timerIsRunning = false
        // Does nothing until the first timer() has created one. The cancelled instance stays in
        // timer, but timerIsRunning is false, so timer() replaces it.
        if (timer != null) {
            timer!!.cancel()
        }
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
        // Hides the third item of the menu; which item that is depends on the menu resource.
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // Back does not leave directly. It pauses and opens the dialog, whose exit action calls
        // super.onBackPressed.
        showDialog()
    }

    private var dialog: AlertDialog? = null

    private fun showDialog() {
        pauseTimer()
        // The dialog is built once and reused, so a back press while it is showing does not stack
        // another.
        if (!getDialog().isShowing) {
            getDialog().show()
        }
    }

    private fun getDialog() = dialog ?: initDialog().also { dialog = it }

    /**
     * Callbacks in argument order: resume and open the description, no action, refresh, resume,
     * and exit through the default back handling. Each path that continues the drill clears the
     * pause set by showDialog.
     */
    private fun initDialog() = OrganizerDialog.initDialog(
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
        onExitClick = {
            super.onBackPressed()
        }

    )

}
