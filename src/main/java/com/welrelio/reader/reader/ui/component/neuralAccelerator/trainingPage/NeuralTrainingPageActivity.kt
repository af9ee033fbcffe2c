/*
 * Runs a timed drill that lights up random words one after another across one, two or three rows,
 * at a pace set by the speed controls. The step number from the intent picks the row count, the
 * word shape, the stored speed and which playback chain runs. That chain is a series of Runnables
 * on one shared Handler, each highlighting a word, clearing the previous one and posting the next,
 * while a CountDownTimer counts down the time left in total. iterator, isPause, seconds and total
 * are shared by the chains, the timer and the pause, resume and refresh paths, so pausing must
 * remove pending callbacks and cancel the timer before resuming posts new ones. When time runs
 * out, the activity either advances the course step in prefs or moves the current flag of the
 * stored steps and opens the result screen.
 */
package com.welrelio.reader.reader.ui.component.neuralAccelerator.trainingPage

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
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

import ninja.sakib.pultusorm.callbacks.Callback
import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition
import ninja.sakib.pultusorm.core.PultusORMQuery
import ninja.sakib.pultusorm.core.PultusORMUpdater
import ninja.sakib.pultusorm.exceptions.PultusORMException

class NeuralTrainingPageActivity : BaseActivity() {

    override val showInterstitialAd: Boolean
        get() = true
    override val showBannerAd: Boolean
        get() = false

    /**
     * Step index from the CURRENT_STEP extra, defaulting to 0. Steps 0 and 4 use one row, 1 and 3
     * two rows, and 2 three rows. The index also selects which Prefs speed key is read and
     * written, and which stored step end() advances.
     */
    private var currentStep = 0
    /**
     * Database handle taken from the application in onCreate; end() reads and updates NeuralStep
     * rows through it.
     */
    private var orm: PultusORM? = null

    private val firstRow: LinearLayout by bindView(R.id.llistWord)
    private val secondRow: LinearLayout by bindView(R.id.llistWord2)
    private val thirdRow: LinearLayout by bindView(R.id.llistWord3)
    private val ivSpeedUp: ImageView by bindView(R.id.ivSpeedUp)
    private val ivSpeedDown: ImageView by bindView(R.id.ivSpeedDown)
    internal val tvTime: TextView by bindView(R.id.tvTime)
    private val tvSpeed: TextView by bindView(R.id.tvSpeed)
    /**
     * Word source for generateWords, loaded in onCreate before any row is filled.
     */
    private var words: WordsFetcher.WordList? = null

    /**
     * Speed value that drives the highlight delay; the buttons move it in steps of 50 between 200
     * and 3000, and unpaid users are held at 300.
     */
    private var speed = 200
    /**
     * Milliseconds left in the drill. Each tick stores the remaining time here, so a new timer
     * started on resume continues from it; refresh resets it to the full duration.
     */
    internal var total = NeuralAcceleratorStartActivity.TRAINING_DURATION_IN_MILLIS
    /**
     * Whole seconds left, updated on each tick; the playback chains only generate a fresh set of
     * words and keep going while it is above zero.
     */
    internal var seconds = 60
    internal var timer: CountDownTimer? = null
    internal var isPause = false
    /**
     * Column index shared by all playback chains. 0 to 15 addresses a word, 16 is a final pass
     * that only clears the last highlight, and anything above 16 makes the start method regenerate
     * the words, which sets it back to 0.
     */
    private var iterator = 0
    /**
     * Every playback Runnable is posted on this one Handler so that removeAllCallBacks can cancel
     * them; the loading and start delays in onCreate and refresh are posted on separate Handler
     * instances.
     */
    private var handler = Handler()
    /**
     * Last posted Runnable of each kind, kept only so it can be removed; each chain has a single
     * pending post at a time, so the latest reference is enough.
     */
    private lateinit var runOne: PlayOne
    private lateinit var runPlayTwo: PlayTwoRun

    private lateinit var playThreeRun: PlayThreeRun
    private lateinit var playThreeRunTwo: PlayThreeRunTwo
    private lateinit var playThreeRunThree: PlayThreeRunThree

    private lateinit var playTwoRunTwo: PlayTwoRunTwo
    /**
     * Set on the first onFinish so the end of the drill is handled once.
     */
    internal var wasFinished = false

    /**
     * True when the intent carries IS_MODULE_TRAINING at all, whatever its value; it makes the
     * finish advance the course step instead of opening the result screen.
     */
    internal var isModuleTraining = false

    /**
     * Back-press dialog, built on first use by getDialog and reused afterwards.
     */
    private var dialog: AlertDialog? = null
    override fun initListeners() {
        // Speed goes down by 50 only while above 200, so from 250 it reaches 200 and stops there.
        ivSpeedDown.setOnClickListener{
            if(speed > 200){
                speed -= 50
                tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())
            }
        }

        // The paid check runs before the increment. An unpaid user at 250 may step to 300, but at
        // 300 speedViolation is true, so showMoneyMakerDialog is called instead.
        ivSpeedUp.setOnClickListener{
            if(speed < 3000) {
                if(speedViolation()){
                    showMoneyMakerDialog()
                } else {
                    speed += 50
                    tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())
                }
            }
        }

        // Taps on the other rows are forwarded to the first row, so any row toggles pause.
        secondRow.setOnClickListener {
            firstRow.callOnClick()
        }

        thirdRow.setOnClickListener {
            firstRow.callOnClick()
        }

        // Toggles between pausing and resuming the drill.
        firstRow.setOnClickListener{
            if (!isPause) {
                pauseTimer()
            } else {
                resumeTimer()
            }
        }
    }

    /**
     * Removing the pending highlight Runnables and cancelling the countdown stops both clocks;
     * setting isPause keeps the start methods from posting anything new until resume.
     */
    private fun pauseTimer() {
        removeAllCallBacks()
        timer?.cancel()
        isPause = true
    }

    /**
     * Clears the pause flag first, because the start methods post nothing while it is set. It then
     * restarts the chain for this step from the current iterator, plus a new CountDownTimer from
     * the remaining total. Step 2 and any unlisted step use the three-row chain.
     */
    private fun resumeTimer() {
        isPause = false
        when (currentStep) {
            0 -> startPlay()
            1 -> startPlayTwo()
            3 -> startPlayTwo()
            4 -> startPlay()
            else -> startPlayThree()
        }
        timer()
    }

    /**
     * True when speed is 300 or more and PurchaseController reports no purchase. For example, 300
     * unpaid gives true, 250 unpaid gives false, and any speed when paid gives false.
     */
    fun speedViolation(): Boolean {
        return speed >= 300 && !PurchaseController.isPayed()
    }

    override fun initPresenter() {

    }

    override fun getLayoutId(): Int
        = R.layout.activity_neural_training_page

    override fun initTypeface() {
        tvSpeed.typeface = Fonts.Roboto.regular(this)
        tvTime.typeface = Fonts.Roboto.regular(this)
    }

    /**
     * Reads the step and module flag from the intent, restores the stored speed for that step,
     * fills the rows and, after a short delay, starts the matching playback chain together with
     * the countdown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.neural_accelerator)
        setUpIconVisibility(true)
        showLoading()
        orm = (applicationContext as App).dbInstance

        intent?.let {
            currentStep = it.getIntExtra("CURRENT_STEP", 0)
            if (it.hasExtra("IS_MODULE_TRAINING")) {
                isModuleTraining = true
            }
        }

        // Words must be loaded before displayWords, since generateWords dereferences them with !!.
        words = WordsFetcher.getWords(this)

        when (currentStep) {
            // One row of 16 entries: step 0 shows single words, step 4 four-word groups.
            0, 4 -> {
                when (currentStep) {
                    0 -> speed = Prefs.getInstance(this).neuralSpeed_1
                    4 -> speed = Prefs.getInstance(this).neuralSpeed_4
                }

                displayWords(15)
                // The loading indicator is hidden after 500 ms and playback starts with the timer
                // after 1000 ms, so the freshly inflated rows are visible before the first
                // highlight.
                Handler().postDelayed({
                    hideLoading()
                }, 500)
                Handler().postDelayed({
                    startPlay()
                    timer()
                }, 1000)
            }
            // Two rows of 16 entries: step 1 shows single words, step 3 word pairs; the second row
            // is made visible here.
            1, 3 -> {
                when (currentStep) {
                    1 -> speed = Prefs.getInstance(this).neuralSpeed_1_1
                    3 -> speed = Prefs.getInstance(this).neuralSpeed_2_2
                }
                displayWords(31)
                secondRow.visibility = View.VISIBLE
                Handler().postDelayed({
                    hideLoading()
                }, 500)
                Handler().postDelayed({
                    startPlayTwo()
                    timer()
                }, 1000)
            }
            // Three rows of 16 single words, with the second and third rows made visible.
            2 -> {
                speed = Prefs.getInstance(this).neuralSpeed_1_1_1
                thirdRow.visibility = View.VISIBLE
                displayWords(47)
                secondRow.visibility = View.VISIBLE
                Handler().postDelayed({
                    hideLoading()
                }, 500)
                Handler().postDelayed({
                    startPlayThree()
                    timer()
                }, 1000)
            }
        }

        // Clamps a stored speed of 300 or more back to 300 for unpaid users. This runs before the
        // delayed start above, so the first delay already uses the clamped value.
        if (speedViolation()) {
            speed = 300
        }

        tvSpeed.text = String.format(getString(R.string.speed_s), speed.toString())
    }

    // Highlight delay per word
    private fun countDelayBasedOnSpeed(): Long {
        // Worked numbers: a speed of 200 gives 500 / 1 * 2 = 1000 ms, 300 gives 333 * 2 = 666 ms,
        // 400 gives 500 ms, and 3000 gives 500 / 15 = 33, so 66 ms.
        return (500 / (this.speed / 200f)).toLong() * 2
    }

    private fun removeAllCallBacks() {
        // The runnable fields are lateinit and are assigned only once their chain has posted them,
        // so each is removed only when it is set.
        if (::playThreeRunThree.isInitialized) handler.removeCallbacks(playThreeRunThree)
        if (::playThreeRunTwo.isInitialized) handler.removeCallbacks(playThreeRunTwo)
        if (::playThreeRun.isInitialized) handler.removeCallbacks(playThreeRun)
        if (::playTwoRunTwo.isInitialized) handler.removeCallbacks(playTwoRunTwo)
        if (::runPlayTwo.isInitialized) handler.removeCallbacks(this.runPlayTwo)
        if (::runOne.isInitialized) handler.removeCallbacks(runOne)

    }

    /**
     * Two-row chain: posts a PlayTwoRun for the current column, which lights the first-row word
     * and then, through PlayTwoRunTwo, the second-row word below it before advancing. After column
     * 16 it refills both rows with 32 words, which resets iterator, and recurses to start again at
     * column 0 while time remains.
     */
    private fun startPlayTwo() {
        if (!isPause) {
            if (iterator <= 16) {
                val view = firstRow.getChildAt(iterator)
                val view2 = secondRow.getChildAt(iterator)
                // The column is passed in by value, so PlayTwoRun keeps the index it was created
                // with even if iterator changes before it runs.
                runPlayTwo = PlayTwoRun(iterator, view, view2, secondRow, handler)
                handler.postDelayed(runPlayTwo, countDelayBasedOnSpeed())
            } else {
                displayWords(31)
                if (seconds > 0) {
                    startPlayTwo()
                }
            }
        }
    }


    /**
     * Three-row chain: each column is walked top to bottom through PlayThreeRun, PlayThreeRunTwo
     * and PlayThreeRunThree, each waiting one delay, before iterator advances. Past column 16 the
     * rows are refilled with 48 words and the chain restarts at 0 while time remains.
     */
    private fun startPlayThree() {
        if (!isPause) {
            if (iterator <= 16) {
                val view = firstRow.getChildAt(iterator)
                val view2 = secondRow.getChildAt(iterator)
                val view3 = thirdRow.getChildAt(iterator)

                playThreeRun = PlayThreeRun(view, view2, view3)
                handler.postDelayed(playThreeRun, countDelayBasedOnSpeed())
            } else {
                displayWords(47)
                if (seconds > 0) {
                    startPlayThree()
                }
            }
        }
    }

    /**
     * Stores the current speed under the key for this step so the next visit restores it, then
     * pauses playback if it is running. Nothing here restarts playback; resuming happens through a
     * row tap or the back dialog.
     */
    override fun onPause() {
        super.onPause()
        when (currentStep) {
            0 ->Prefs.getInstance(this).neuralSpeed_1 = speed
            1 -> Prefs.getInstance(this).neuralSpeed_1_1 = speed
            2 -> Prefs.getInstance(this).neuralSpeed_1_1_1 = speed
            3 -> Prefs.getInstance(this).neuralSpeed_2_2 = speed
            4 -> Prefs.getInstance(this).neuralSpeed_4 = speed
        }
        if (!isPause) {
            removeAllCallBacks()
            timer?.cancel()
            isPause = true
        }
    }

    /**
     * Creates and starts a countdown from total with 100 ms ticks. Each tick while running records
     * the remaining time and shows it as seconds and tenths: 12345 ms left gives seconds 12 and a
     * remainder of 345 ms, shown as 12.3. A tick that arrives while paused cancels the timer.
     */
    private fun timer() {
        timer = object : CountDownTimer(total, 100) {
            override fun onTick(millisUntilFinished: Long) {
                if (!isPause) {
                    total = millisUntilFinished
                    seconds = (millisUntilFinished / 1000).toInt()
                    runOnUiThread {
                        val millis = TimeUnit.MILLISECONDS.toMillis(millisUntilFinished) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished))
                        tvTime.text = String.format(getString(R.string.timer_s), seconds.toString() + "." + (millis / 100).toInt())
                    }
                } else {
                    timer?.cancel()
                }
            }

            // Guarded by wasFinished so the end path runs only once, even if another timer also
            // finishes.
            override fun onFinish() {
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
        }.start()
    }

    /**
     * Reads the saved course step, using 0 when prefs is null. When prefs exists it saves that
     * step plus one, then closes without showing a result screen.
     */
    internal fun endAsModuleTraining() {
        var step: Int = prefs?.courseNeuralStep ?: 0
        if (prefs != null) {
            prefs!!.saveCourseNeuralStep(++step)
        }
        finish()
    }

    internal fun end() {
        // Moves the current flag from the step just played to the next one and opens that next
        // step. A repeated step that is no longer current changes nothing and only shows the result.
        val list = orm?.find(NeuralStep())
        // Matches the stored step by its position in the query result, so the rows must come back
        // in step order and a row must exist after currentStep, since list[i + 1] is read whenever
        // i equals currentStep. list!! also requires orm to be set.
        for (i in 0 until list!!.size) {
            val step = list[i] as NeuralStep
            if (i == currentStep) {
                val nextStep = list[i + 1] as NeuralStep
                if (step.current) {
                    val condition = PultusORMCondition.Builder()
                            .eq("id", step.id)
                            .build()
                    // The first update clears current on this step, and its callback only logs.
                    // The second sets current and opened on the next step, and the result screen
                    // is opened from that second callback, so the method returns here instead of
                    // falling through to the startActivity below.
                    orm?.update(NeuralStep(), PultusORMUpdater.Builder().condition(condition).set("current", 0).build(), clearCurrentCallback)
                    val nextCondition = PultusORMCondition.Builder()
                            .eq("id", nextStep.id)
                            .build()
                    orm?.update(NeuralStep(), PultusORMUpdater.Builder().condition(nextCondition).set("current", 1).set("opened", 1).build(), openNextCallback)
                    return
                }
            }
        }
        startActivity(Intent(this, NeuralResultActivity::class.java).putExtra(NeuralResultActivity.TYPE, 0).putExtra(NeuralResultActivity.CURRENT, currentStep))
        finish()
    }

    /**
     * Only logs the outcome of clearing the current flag; it does not drive navigation.
     */
    private val clearCurrentCallback = object : Callback {
        override fun onSuccess(type: PultusORMQuery.Type) {
            println(type.name + "\n" + type.ordinal)
        }

        override fun onFailure(type: PultusORMQuery.Type, exception: PultusORMException) {
            exception.printStackTrace()
        }
    }

    /**
     * Once the next step has been marked current and opened, opens the result screen with type 0
     * and the finished step, then closes this activity. On failure the stack trace is printed and
     * the activity stays open.
     */
    private val openNextCallback = object : Callback {
        override fun onSuccess(type: PultusORMQuery.Type) {
            println(type.name + "\n" + type.ordinal)
            val intent = Intent(this@NeuralTrainingPageActivity, NeuralResultActivity::class.java)
            intent.putExtra(NeuralResultActivity.TYPE, 0)
            intent.putExtra(NeuralResultActivity.CURRENT, currentStep)
            startActivity(intent)
            finish()
        }

        override fun onFailure(type: PultusORMQuery.Type, exception: PultusORMException) {
            exception.printStackTrace()
        }
    }

    /**
     * One-row chain: posts PlayOne for the current column after one delay. At column 16 the child
     * lookup yields null, so that run only clears the last word. Once iterator passes 16, the row
     * is refilled with 16 new words and playback restarts at column 0 while seconds remain.
     */
    private fun startPlay() {
        if (!isPause) {
            if (iterator <= 16) {
                val view = firstRow.getChildAt(iterator)

                runOne = PlayOne(view)
                handler.postDelayed(runOne, countDelayBasedOnSpeed())
            } else {
                iterator = 0
                displayWords(15)
                if (seconds > 0) {
                    startPlay()
                }
            }
        }
    }

    /**
     * First half of a two-row column: lights the first-row word and clears the second-row word of
     * the previous column, then posts PlayTwoRunTwo after one more delay. Its iterator is the
     * value captured at creation, shadowing the activity's.
     */
    inner class PlayTwoRun(private var iterator: Int, val view: View?, private val view2: View?, var secondRow: LinearLayout, val handler: Handler) : Runnable {

        override fun run() {
            if (iterator == 0) {
                val tvHighlighted = view?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)

            } else {

                val tvHighlighted = view?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)


                // Column 0 has no previous second-row word, hence the branch above. This lookup
                // has no safe call, so it needs secondRow to have a child at iterator - 1, which
                // the 32-word fill provides for columns 1 to 16.
                val tvCleared = secondRow.getChildAt(iterator - 1).findViewById<TextView>(R.id.tvItem)
                tvCleared?.setBackgroundResource(R.drawable.abc_word_background_transparent)
                tvCleared?.setTextColor(Color.BLACK)

            }
            playTwoRunTwo = PlayTwoRunTwo(view, view2)
            handler.postDelayed(playTwoRunTwo, countDelayBasedOnSpeed())

        }
    }

    /**
     * Second half of a two-row column: both branches clear the first-row word at the current
     * column and light the second-row word below it, then move iterator on and ask startPlayTwo
     * for the next column. When the activity is already paused, the index is stepped back instead
     * and startPlayTwo posts nothing.
     */
    inner class PlayTwoRunTwo(val view: View?, private val view2: View?) : Runnable {

        override fun run() {

            if (iterator == 0) {
                val tvCleared = view?.findViewById<TextView>(R.id.tvItem)
                tvCleared?.setBackgroundResource(R.drawable.abc_word_background_transparent)
                tvCleared?.setTextColor(Color.BLACK)
                val tvHighlighted = view2?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)

            } else {

                val tvHighlighted = view2?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)

                val tvCleared = firstRow.getChildAt(iterator)?.findViewById<TextView>(R.id.tvItem)
                tvCleared?.setBackgroundResource(R.drawable.abc_word_background_transparent)
                tvCleared?.setTextColor(Color.BLACK)
            }
            if (!isPause) {
                iterator++
            } else {
                iterator--
            }
            startPlayTwo()

        }
    }

    /**
     * Top of a three-row column: lights the first-row word and clears the third-row word left lit
     * by the previous column, then posts PlayThreeRunTwo.
     */
    inner class PlayThreeRun(var view: View?, private var view2: View?, private var view3: View?) : Runnable {

        override fun run() {
            if (iterator == 0) {
                val tvHighlighted = view?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)
            } else {

                val tvHighlighted = view?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)

                val tvCleared = thirdRow.getChildAt(iterator - 1)?.findViewById<TextView>(R.id.tvItem)
                tvCleared?.setBackgroundResource(R.drawable.abc_word_background_transparent)
                tvCleared?.setTextColor(Color.BLACK)

            }
            playThreeRunTwo = PlayThreeRunTwo(view, view2, view3)
            handler.postDelayed(playThreeRunTwo, countDelayBasedOnSpeed())
        }
    }

    /**
     * Middle of a three-row column: clears the first-row word and lights the second-row word, then
     * posts PlayThreeRunThree.
     */
    inner class PlayThreeRunTwo(var view: View?, private var view2: View?, private var view3: View?) : Runnable {

        override fun run() {

            if (iterator == 0) {
                val tvCleared = view?.findViewById<TextView>(R.id.tvItem)
                tvCleared?.setBackgroundResource(R.drawable.abc_word_background_transparent)
                tvCleared?.setTextColor(Color.BLACK)
                val tvHighlighted = view2?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)
            } else {
                val tvHighlighted = view2?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)
                val tvCleared = firstRow.getChildAt(iterator)?.findViewById<TextView>(R.id.tvItem)
                tvCleared?.setBackgroundResource(R.drawable.abc_word_background_transparent)
                tvCleared?.setTextColor(Color.BLACK)
            }
            playThreeRunThree = PlayThreeRunThree(view2, view3)
            handler.postDelayed(playThreeRunThree, countDelayBasedOnSpeed())
        }
    }

    /**
     * Bottom of a three-row column: clears the second-row word and lights the third-row word,
     * which stays lit until the next column's PlayThreeRun clears it.
     */
    inner class PlayThreeRunThree(private val view2: View?, private val view3: View?) : Runnable {

        override fun run() {
            if (iterator == 0) {
                val tvCleared = view2?.findViewById<TextView>(R.id.tvItem)
                tvCleared?.setBackgroundResource(R.drawable.abc_word_background_transparent)
                tvCleared?.setTextColor(Color.BLACK)
                val tvHighlighted = view3?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)
            } else {
                val tvHighlighted = view3?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)
                val tvCleared = secondRow.getChildAt(iterator)?.findViewById<TextView>(R.id.tvItem)
                tvCleared?.setBackgroundResource(R.drawable.abc_word_background_transparent)
                tvCleared?.setTextColor(Color.BLACK)
            }

            // Unlike the one- and two-row chains, a paused run leaves iterator unchanged here.
            if (!isPause) {
                iterator++
            }
            Log.e("Iterator", "Count $iterator")
            startPlayThree()
        }
    }

    /**
     * One-row step: lights the word at the current column and clears the one before it, then
     * advances iterator and asks startPlay for the next column. When the activity is already
     * paused, the index is stepped back instead and startPlay posts nothing.
     */
    inner class PlayOne (var view: View?) : Runnable {

        override fun run() {
            if (iterator == 0) {
                val tvHighlighted = view?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)
            } else {

                val tvHighlighted = view?.findViewById<TextView>(R.id.tvItem)
                tvHighlighted?.setBackgroundResource(R.drawable.abc_word_background)
                tvHighlighted?.setTextColor(Color.WHITE)

                val tvCleared = firstRow.getChildAt(iterator - 1)?.findViewById<TextView>(R.id.tvItem)
                tvCleared?.setBackgroundResource(R.drawable.abc_word_background_transparent)
                tvCleared?.setTextColor(Color.BLACK)
            }

            if (!isPause) {
                iterator++
            } else {
                iterator--
            }
            startPlay()


        }
    }

    /**
     * Replaces the contents of all three rows with freshly generated words: entries 0 to 15 go to
     * the first row, 16 to 31 to the second and 32 to 47 to the third. Resetting iterator to 0 at
     * the end is what restarts each chain from the first column after a refill.
     */
    private fun displayWords(count: Int) {
        val words = generateWords(count)

        firstRow.removeAllViewsInLayout()
        secondRow.removeAllViewsInLayout()
        thirdRow.removeAllViewsInLayout()

        for (i in words.indices) {
            val word = words[i]
            val view = LayoutInflater.from(this).inflate(R.layout.abc_item_word_neural, null)
            val tvItem: TextView = view.findViewById(R.id.tvItem)
            tvItem.textSize = 16f
            tvItem.typeface = Fonts.Roboto.regular(this)
            tvItem.text = word
            // Because generateWords skips null words, the list can be shorter than requested, and
            // later words then shift into earlier rows.
            if (i <= 15) {
                firstRow.addView(view)
            } else if (i <= 31) {
                secondRow.addView(view)
            } else if (i <= 47) {
                thirdRow.addView(view)
            }
        }
        iterator = 0
    }

    /**
     * Cancelling the countdown keeps onFinish from running after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
    }

    /**
     * Info opens the description screen and refresh restarts the drill; in both cases the item is
     * also passed on to the base handling.
     */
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

    /**
     * Restarts the drill with the full duration and new words at the current speed. isPause is set
     * while loading so no chain posts during the gap, then cleared after 500 ms; the chain and a
     * new timer start after 1000 ms.
     */
    private fun refresh() {
        removeAllCallBacks()
        timer?.cancel()
        total = NeuralAcceleratorStartActivity.TRAINING_DURATION_IN_MILLIS
        isPause = true
        showLoading()
        when (currentStep) {
            0,4 -> {
                displayWords(15)
                Handler().postDelayed({
                    hideLoading()
                    isPause = false
                }, 500)
                Handler().postDelayed({
                    startPlay()
                    timer()
                }, 1000)
            }
            1,3 -> {
                displayWords(31)
                secondRow.visibility = View.VISIBLE
                Handler().postDelayed({
                    hideLoading()
                    isPause = false
                }, 500)
                Handler().postDelayed({
                    startPlayTwo()
                    timer()
                }, 1000)
            }
            2 -> {
                thirdRow.visibility = View.VISIBLE
                displayWords(47)
                secondRow.visibility = View.VISIBLE
                Handler().postDelayed({
                    hideLoading()
                    isPause = false
                }, 500)
                Handler().postDelayed({
                    startPlayThree()
                    timer()
                }, 1000)
            }
        }
    }

    /**
     * Builds count + 1 entries because 0..count is inclusive, so 15, 31 and 47 give 16, 32 and 48.
     * Step 4 joins four random words with spaces, step 3 joins two, and other steps use one. An
     * entry is skipped when its first word is null, so the result can be shorter. The local list
     * shadows the field, hence the qualified this@ references to the loaded words.
     */
    private fun generateWords(count: Int): ArrayList<String> {
        val words = ArrayList<String>()
        val rand = Random()

        for (i in 0..count) {
            if (currentStep == 4) {
                val first = this@NeuralTrainingPageActivity.words!!.get(rand.nextInt(this@NeuralTrainingPageActivity.words!!.size)).word
                if (first != null) {
                    words.add(first + " " +
                            this@NeuralTrainingPageActivity.words!!.get(rand.nextInt(this@NeuralTrainingPageActivity.words!!.size)).word + " " +
                            this@NeuralTrainingPageActivity.words!!.get(rand.nextInt(this@NeuralTrainingPageActivity.words!!.size)).word + " " +
                            this@NeuralTrainingPageActivity.words!!.get(rand.nextInt(this@NeuralTrainingPageActivity.words!!.size)).word)
                }
            } else if (currentStep == 3) {
                val first = this@NeuralTrainingPageActivity.words!!.get(rand.nextInt(this@NeuralTrainingPageActivity.words!!.size)).word
                if (first != null) {
                    words.add(first + " " +
                            this@NeuralTrainingPageActivity.words!!.get(rand.nextInt(this@NeuralTrainingPageActivity.words!!.size)).word)
                }
            } else {
                val word = this@NeuralTrainingPageActivity.words!!.get(rand.nextInt(this@NeuralTrainingPageActivity.words!!.size)).word
                if (word != null) {
                    words.add(word)
                }
            }
        }

        return words
    }

    /**
     * Hides the menu item at index 2, the third one, on this screen.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Back does not leave directly; it pauses playback and asks through the dialog.
     */
    override fun onBackPressed() {
        showDialog()
    }

    /**
     * Pauses first so nothing advances while the dialog is up, then shows the cached dialog if it
     * is not already showing.
     */
    private fun showDialog() {
        pauseTimer()
        if (!getDialog().isShowing) {
            getDialog().show()
        }
    }

    private fun getDialog(): AlertDialog {
        return if (dialog == null) {
            initDialog().also { dialog = it }
        } else {
            dialog!!
        }
    }

    /**
     * The handlers passed in either resume and open the description, restart through refresh, just
     * resume, or perform the real back navigation through super.onBackPressed; the second slot
     * gets no handler.
     */
    private fun initDialog(): AlertDialog {
        return OrganizerDialog.initDialog(this,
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
                })
    }
}
