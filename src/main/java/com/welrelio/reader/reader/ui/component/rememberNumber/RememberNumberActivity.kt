/*
 * Runs a number-memory drill. Each round briefly flashes a random number in a row of digit fields,
 * 4 to 9 of them visible, and the user then retypes it on a ten-key pad. Delays posted to a
 * Handler drive each round's timeline. The isStart flag is set while the digits are on screen and
 * while a finished round waits for the next one, and digit presses are ignored while it is set.
 * After each answer, checkAnswer scores the digits and updates a streak, and countRightCheck reads
 * that streak at the next round's start to add or remove a digit. After 16 answered rounds the
 * result is saved with PultusORM and the results screen opens, either plainly or as a
 * module-training step that returns a result to its caller.
 */
package com.welrelio.reader.reader.ui.component.rememberNumber

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.RememberNumber
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.training.dialog.OrganizerDialog
import com.welrelio.reader.reader.ui.course.util.scores.RememberNumberScoreCalculator
import com.welrelio.reader.reader.util.Fonts.Roboto
import com.welrelio.reader.reader.util.Prefs

import java.util.Random

import kotterknife.bindView

import ninja.sakib.pultusorm.callbacks.Callback
import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMQuery
import ninja.sakib.pultusorm.exceptions.PultusORMException

/**
 * Handles every keypad button itself through onClick; the digit count survives between sessions in
 * Prefs.
 */
class RememberNumberActivity : BaseActivity(), View.OnClickListener {
    /**
     * Highest digit count reached in this run. startRemember raises it after countRightCheck, and
     * end stores it with the result.
     */
    private var maxVisible = 4
    private var orm: PultusORM? = null
    private var rememberItem: RememberNumber? = null
    /**
     * Digits per round, kept between 4 and 9 by countRightCheck. It is read from Prefs in onCreate
     * and written back in refresh and onDestroy.
     */
    private var countVisible = 4

    private val edtOne: TextView by bindView(R.id.edtOne)
    private val edtTwo: TextView by bindView(R.id.edtTwo)
    private val edtThree: TextView by bindView(R.id.edtThree)
    private val edtFour: TextView by bindView(R.id.edtFour)
    private val edtFive: TextView by bindView(R.id.edtFive)
    private val edtSix: TextView by bindView(R.id.edtSix)
    private val edtSeven: TextView by bindView(R.id.edtSeven)
    private val edtEight: TextView by bindView(R.id.edtEight)
    private val edtNine: TextView by bindView(R.id.edtNine)
    private val tvScores: TextView by bindView(R.id.tvScores)
    private val tvBestScores: TextView by bindView(R.id.tvBestScores)
    private val btnOne: Button by bindView(R.id.btnOne)
    private val btnTwo: Button by bindView(R.id.btnTwo)
    private val btnThree: Button by bindView(R.id.btnThree)
    private val btnFour: Button by bindView(R.id.btnFour)
    private val btnFive: Button by bindView(R.id.btnFive)
    private val btnSix: Button by bindView(R.id.btnSix)
    private val btnSeven: Button by bindView(R.id.btnSeven)
    private val btnEight: Button by bindView(R.id.btnEight)
    private val btnNine: Button by bindView(R.id.btnNine)
    private val btnZero: Button by bindView(R.id.btnZero)

    private val btnBack: ImageButton by bindView(R.id.btnBack)
    internal val pinLl: LinearLayout by bindView(R.id.pinLl)
    private val progressSeek: ProgressBar by bindView(R.id.progressSeek)
    /**
     * Holds the full 11-digit string, but checkAnswer compares only its first countVisible
     * characters.
     */
    private var rightAnswer = ""
    /**
     * Stays true after checkAnswer only if every visible digit matched.
     */
    private var isRight = true
    /**
     * Carries every timed step. refresh calls removeCallbacksAndMessages(null) on it, which drops
     * blinking, pending digit display and queued rounds alike.
     */
    internal val handler = Handler()

    override fun getLayoutId(): Int
        = R.layout.activity_remember_number

    /**
     * Signed streak. It is positive for consecutive fully right rounds and negative for
     * consecutive rounds with any miss. At 3 countRightCheck adds a digit, and at -2 it removes
     * one.
     */
    private var countRight = 0
    /**
     * Rounds answered so far. onClick ends the run once this reaches 16, and startRemember shows
     * it on the progress bar.
     */
    private var countAnswers = 0
    /**
     * Blocks keypad input while set. startRemember sets it when the digits appear and clears it
     * 500 ms later, and onClick sets it after an answer until the next round.
     */
    private var isStart = false
    /**
     * Digit presses this round; back presses lower it instead. It is reset to 0 when the digits
     * are shown.
     */
    private var enteredDigits = 0
    /**
     * Running total across all rounds. Each right digit adds 1 and each wrong digit takes 1, but
     * it never drops below 0.
     */
    private var scores = 0
    private var dialog: AlertDialog? = null
    /**
     * Set whenever the launching intent has the IS_MODULE_TRAINING extra, whatever its value.
     */
    private var isModuleTraining = false

    companion object {
        /**
         * Result code this activity returns to its caller after a module-training run ends.
         */
        val MODULE_TRAINING_RESULT = 301
    }

    override val showBannerAd = false
    override val showInterstitialAd = true

    /**
     * The digit fields and score labels use the regular face, and the keypad buttons use the
     * medium face.
     */
    override fun initTypeface() {
        tvScores.typeface = Roboto.regular(this)
        tvBestScores.typeface = Roboto.regular(this)
        edtOne.typeface = Roboto.regular(this)
        edtTwo.typeface = Roboto.regular(this)
        edtThree.typeface = Roboto.regular(this)
        edtFour.typeface = Roboto.regular(this)
        edtFive.typeface = Roboto.regular(this)
        edtSix.typeface = Roboto.regular(this)
        edtSeven.typeface = Roboto.regular(this)
        edtEight.typeface = Roboto.regular(this)
        edtNine.typeface = Roboto.regular(this)
        btnOne.typeface = Roboto.medium(this)
        btnTwo.typeface = Roboto.medium(this)
        btnThree.typeface = Roboto.medium(this)
        btnFour.typeface = Roboto.medium(this)
        btnFive.typeface = Roboto.medium(this)
        btnSix.typeface = Roboto.medium(this)
        btnSeven.typeface = Roboto.medium(this)
        btnEight.typeface = Roboto.medium(this)
        btnNine.typeface = Roboto.medium(this)
        btnZero.typeface = Roboto.medium(this)
    }

    override fun initPresenter() {}

    override fun initListeners() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setUpIconVisibility(true)
        title = getString(R.string.remember_number)

        setOnClickListeners()
        prefs = Prefs.getInstance(this)
        rememberItem = RememberNumber()

        orm = (applicationContext as App).dbInstance

        // Loads every stored result; the best score shown is the highest rightCount among them.
        val list = orm?.find(RememberNumber())
        tvBestScores.text = String.format(getString(R.string.best_s), getMaxValue(list!!))
        tvScores.text = String.format(getString(R.string.scores_s), scores)

        // Restores the digit count from the last session. checkCountVisible handles only 4 to 9.
        countVisible = prefs!!.countVisible
        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
        }


        // The loading view hides at 1500 ms and the first round starts at 2500 ms, so the digit
        // fields are already sized by checkCountVisible before anything is shown.
        handler.postDelayed({ hideLoading() }, 1500)
        checkCountVisible()
        handler.postDelayed({ startRemember() }, 2500)
        // startRemember sets progress to countAnswers, which is 0 to 15 at the start of a round,
        // so the bar fills on the last of the 16 rounds.
        progressSeek.max = 15
        pinLl.background = ContextCompat.getDrawable(this, R.drawable.abc_border_transparent)
    }

    /**
     * Returns 0 for an empty list. For rightCounts 3, 7, 5, 9 the loop sets max to 3, then 7,
     * skips 5, then sets it to 9.
     */
    private fun getMaxValue(list: List<*>): Int {
        var max = 0

        // The sequence is lazy, so the filter always compares against the current max
        for (a in list.asSequence().filter { (it as RememberNumber).rightCount > max }) {
            max = (a as RememberNumber).rightCount
        }
        return max
    }

    /**
     * Fields one to four are never hidden, and the extra fields are hidden from the end. For
     * example, 6 shows five and six and hides seven to nine. Any other value leaves visibility
     * unchanged.
     */
    private fun checkCountVisible() {
        when (countVisible) {
            4 -> {
                edtFive.visibility = View.GONE
                edtSix.visibility = View.GONE
                edtSeven.visibility = View.GONE
                edtEight.visibility = View.GONE
                edtNine.visibility = View.GONE
            }
            5 -> {
                edtFive.visibility = View.VISIBLE
                edtSix.visibility = View.GONE
                edtSeven.visibility = View.GONE
                edtEight.visibility = View.GONE
                edtNine.visibility = View.GONE
            }
            6 -> {
                edtFive.visibility = View.VISIBLE
                edtSix.visibility = View.VISIBLE
                edtSeven.visibility = View.GONE
                edtEight.visibility = View.GONE
                edtNine.visibility = View.GONE
            }
            7 -> {
                edtFive.visibility = View.VISIBLE
                edtSix.visibility = View.VISIBLE
                edtSeven.visibility = View.VISIBLE
                edtEight.visibility = View.GONE
                edtNine.visibility = View.GONE
            }
            8 -> {
                edtFive.visibility = View.VISIBLE
                edtSix.visibility = View.VISIBLE
                edtSeven.visibility = View.VISIBLE
                edtEight.visibility = View.VISIBLE
                edtNine.visibility = View.GONE
            }
            9 -> {
                edtFive.visibility = View.VISIBLE
                edtSix.visibility = View.VISIBLE
                edtSeven.visibility = View.VISIBLE
                edtEight.visibility = View.VISIBLE
                edtNine.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Reads the visibility of the fields, not countVisible, to find the next field to show or
     * hide, and it resets the streak only when it changes something. For example, 5 visible and a
     * streak of 3 shows six and sets countVisible to 6. At 9 fields a streak of 3 matches no
     * branch, and at 4 fields a streak of -2 matches none either.
     */
    private fun countRightCheck() {
        if (countRight == 3 && edtFive.visibility == View.GONE) {
            edtFive.visibility = View.VISIBLE
            countRight = 0
            countVisible = 5
        } else if (countRight == 3 && edtSix.visibility == View.GONE) {
            edtSix.visibility = View.VISIBLE
            countVisible = 6
            countRight = 0
        } else if (countRight == 3 && edtSeven.visibility == View.GONE) {
            edtSeven.visibility = View.VISIBLE
            countVisible = 7
            countRight = 0
        } else if (countRight == 3 && edtEight.visibility == View.GONE) {
            edtEight.visibility = View.VISIBLE
            countVisible = 8
            countRight = 0
        } else if (countRight == 3 && edtNine.visibility == View.GONE) {
            edtNine.visibility = View.VISIBLE
            countVisible = 9
            countRight = 0
        } else if (countRight == -2 && edtNine.visibility == View.VISIBLE) {
            edtNine.visibility = View.GONE
            countVisible = 8
            countRight = 0
        } else if (countRight == -2 && edtEight.visibility == View.VISIBLE) {
            edtEight.visibility = View.GONE
            countVisible = 7
            countRight = 0
        } else if (countRight == -2 && edtSeven.visibility == View.VISIBLE) {
            edtSeven.visibility = View.GONE
            countVisible = 6
            countRight = 0
        } else if (countRight == -2 && edtSix.visibility == View.VISIBLE) {
            edtSix.visibility = View.GONE
            countVisible = 5
            countRight = 0
        } else if (countRight == -2 && edtFive.visibility == View.VISIBLE) {
            edtFive.visibility = View.GONE
            countVisible = 4
            countRight = 0
        }
    }

    /**
     * Timeline: the border blinks orange at 0, 500 and 1000 ms, the digits appear at 1300 ms, and
     * the fields clear and accept input at 1800 ms. That leaves the number on screen for 500 ms.
     */
    private fun startRemember() {
        resetBack()
        pinLl.background = ContextCompat.getDrawable(this, R.drawable.abc_border_orange)
        // Blink the pin border a few times before the number is shown
        handler.postDelayed({
            pinLl.background = ContextCompat.getDrawable(this, R.drawable.abc_border_transparent)
            handler.postDelayed({
                pinLl.background = ContextCompat.getDrawable(this, R.drawable.abc_border_orange)
                handler.postDelayed({
                    pinLl.background = ContextCompat.getDrawable(this, R.drawable.abc_border_transparent)
                    handler.postDelayed({
                        pinLl.background = ContextCompat.getDrawable(this, R.drawable.abc_border_orange)
                        handler.postDelayed({
                            pinLl.background = ContextCompat.getDrawable(this, R.drawable.abc_border_transparent)
                        }, 250)
                    }, 250)
                }, 250)
            }, 250)
        }, 250)
        // The order matters. countRightCheck may change countVisible from the last answer,
        // checkCountVisible then reapplies visibility, and only after that is maxVisible compared.
        countRightCheck()
        checkCountVisible()
        if (maxVisible < countVisible) maxVisible = countVisible
        // Drawn now but shown only in the 1300 ms callback, which also sets rightAnswer to match.
        val number = randomNumber
        handler.postDelayed({
            enteredDigits = 0
            isStart = true
            rightAnswer = number.toString()
            // All nine fields get a digit even when hidden. Indices 0 to 8 always exist because
            // randomNumber has 11 digits.
            edtOne.text = number.toString()[0].toString()
            edtTwo.text = number.toString()[1].toString()
            edtThree.text = number.toString()[2].toString()
            edtFour.text = number.toString()[3].toString()
            edtFive.text = number.toString()[4].toString()
            edtSix.text = number.toString()[5].toString()
            edtSeven.text = number.toString()[6].toString()
            edtEight.text = number.toString()[7].toString()
            edtNine.text = number.toString()[8].toString()
        }, 1300)
        // Clearing the fields also resets their backgrounds through clearAllPin, and clearing
        // isStart opens the keypad.
        handler.postDelayed({
            clearAllPin()
            isStart = false
        }, 1800)

        // The animated setProgress overload needs API 24, so older devices set the value directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            progressSeek.setProgress(countAnswers, true)
        else
            progressSeek.progress = countAnswers
    }

    // Random 11-digit number whose first digit is never zero
    private val randomNumber: Long
        get() {
            // The first digit is forced nonzero because toLong would drop a leading zero and
            // shorten the string. For example, the draws 0, 4, 7 start the number as 1, 4, 7.
            val random = Random()
            var digits = ""

            // The range 0..10 gives 11 digits, well within Long, and more than the nine fields
            // need.
            for (i in 0..10) {
                var digit = random.nextInt(10)
                if (i == 0 && digit == 0) digit = 1
                digits += digit.toString()
            }
            return  digits.toLong()
        }


    /**
     * Both handled items still fall through to the superclass call, so its handling also runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> {
                val msg = getString(R.string.remember_number_description)
                showInfoDialog(msg).show()
            }
            R.id.action_refresh -> refresh()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides the menu's third item; the safe calls skip a null menu.
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Restarts the run without saving. Pending callbacks are dropped first so no old round fires,
     * and the current countVisible is stored so the restart keeps the reached digit count.
     */
    private fun refresh() {
        handler.removeCallbacksAndMessages(null)
        showLoading()
        clearAllPin()
        countRight = 0
        countAnswers = 0
        scores = 0
        prefs?.countVisible = countVisible
        handler.postDelayed({
            hideLoading()
            startRemember()
        }, 1500)
    }

    /**
     * Removes the field backgrounds. startRemember, which runs right after this in onClick, sets
     * them to neutral again through resetBack.
     */
    private fun setBackgroundBack() {
        edtOne.background = null
        edtTwo.background = null
        edtThree.background = null
        edtFour.background = null
        edtFive.background = null
        edtSix.background = null
        edtSeven.background = null
        edtEight.background = null
        edtNine.background = null
    }

    /**
     * Compares each visible field to the digit at the same index of rightAnswer and colours it
     * right or wrong. For example, with 4 digits, answer 1234 and entry 1294, the score gains 1, 1
     * and 1 and loses 1, for a net +2, and isRight ends false.
     */
    private fun checkAnswer() {
        isRight = true
        for (i in 0 until countVisible) {
            val k = rightAnswer[i]
            when (i) {
                0 -> {
                    if (edtOne.text == k.toString()) {
                        scores += 1
                        edtOne.background = ContextCompat.getDrawable(this, R.drawable.right_rec)
                    } else {
                        isRight = false
                        if (scores > 0) scores -= 1
                        edtOne.background = ContextCompat.getDrawable(this, R.drawable.wrong_rec)
                    }
                }

                1 -> {
                    if (edtTwo.text == k.toString()) {
                        scores += 1
                        edtTwo.background = ContextCompat.getDrawable(this, R.drawable.right_rec)
                    } else {
                        isRight = false
                        if (scores > 0) scores -= 1
                        edtTwo.background = ContextCompat.getDrawable(this, R.drawable.wrong_rec)
                    }
                }
                2 -> {
                    if (edtThree.text == k.toString()) {
                        scores += 1
                        edtThree.background = ContextCompat.getDrawable(this, R.drawable.right_rec)
                    } else {
                        isRight = false
                        if (scores > 0) scores -= 1
                        edtThree.background = ContextCompat.getDrawable(this, R.drawable.wrong_rec)
                    }
                }
                3 -> {
                    if (edtFour.text == k.toString()) {
                        scores += 1
                        edtFour.background = ContextCompat.getDrawable(this, R.drawable.right_rec)
                    } else {
                        isRight = false
                        if (scores > 0) scores -= 1
                        edtFour.background = ContextCompat.getDrawable(this, R.drawable.wrong_rec)
                    }
                }
                4 -> {
                    if (edtFive.text == k.toString()) {
                        scores += 1
                        edtFive.background = ContextCompat.getDrawable(this, R.drawable.right_rec)
                    } else {
                        isRight = false
                        if (scores > 0) scores -= 1
                        edtFive.background = ContextCompat.getDrawable(this, R.drawable.wrong_rec)
                    }
                }
                5 -> {
                    if (edtSix.text == k.toString()) {
                        scores += 1
                        edtSix.background = ContextCompat.getDrawable(this, R.drawable.right_rec)
                    } else {
                        isRight = false
                        if (scores > 0) scores -= 1
                        edtSix.background = ContextCompat.getDrawable(this, R.drawable.wrong_rec)
                    }
                }
                6 -> {
                    if (edtSeven.text == k.toString()) {
                        scores += 1
                        edtSeven.background = ContextCompat.getDrawable(this, R.drawable.right_rec)
                    } else {
                        isRight = false
                        if (scores > 0) scores -= 1
                        edtSeven.background = ContextCompat.getDrawable(this, R.drawable.wrong_rec)
                    }
                }
                7 -> {
                    if (edtEight.text == k.toString()) {
                        scores += 1
                        edtEight.background = ContextCompat.getDrawable(this, R.drawable.right_rec)
                    } else {
                        isRight = false
                        if (scores > 0) scores -= 1
                        edtEight.background = ContextCompat.getDrawable(this, R.drawable.wrong_rec)
                    }
                }
                8 -> {
                    if (edtNine.text == k.toString()) {
                        scores += 1
                        edtNine.background = ContextCompat.getDrawable(this, R.drawable.right_rec)
                    } else {
                        isRight = false
                        if (scores > 0) scores -= 1
                        edtNine.background = ContextCompat.getDrawable(this, R.drawable.wrong_rec)
                    }
                }
            }
        }
        // A streak in the other direction is reset before counting. For example, a streak of 2
        // followed by a miss becomes -1, not 1.
        if (isRight) {
            if (countRight < 0) countRight = 0
            countRight++
        } else {
            if (countRight > 0) countRight = 0
            countRight--
        }
        // Counted once per round, whatever the outcome.
        countAnswers++
        Log.e("Scores", String.format("Scores: %s, CountRight: %s, CountAnswers: %s", scores, countRight, countAnswers))
        tvScores.text = String.format(getString(R.string.scores_s), scores)
    }

    /**
     * Also called by clearAllPin, so every clear removes the right and wrong colours.
     */
    private fun resetBack() {
        edtOne.background = ContextCompat.getDrawable(this, R.drawable.neutral_rec)
        edtTwo.background = ContextCompat.getDrawable(this, R.drawable.neutral_rec)
        edtThree.background = ContextCompat.getDrawable(this, R.drawable.neutral_rec)
        edtFour.background = ContextCompat.getDrawable(this, R.drawable.neutral_rec)
        edtFive.background = ContextCompat.getDrawable(this, R.drawable.neutral_rec)
        edtSix.background = ContextCompat.getDrawable(this, R.drawable.neutral_rec)
        edtSeven.background = ContextCompat.getDrawable(this, R.drawable.neutral_rec)
        edtEight.background = ContextCompat.getDrawable(this, R.drawable.neutral_rec)
        edtNine.background = ContextCompat.getDrawable(this, R.drawable.neutral_rec)
    }

    /**
     * All eleven buttons route to onClick, which tells them apart by identity.
     */
    private fun setOnClickListeners() {
        btnOne.setOnClickListener(this)
        btnTwo.setOnClickListener(this)
        btnThree.setOnClickListener(this)
        btnFour.setOnClickListener(this)
        btnFive.setOnClickListener(this)
        btnSix.setOnClickListener(this)
        btnSeven.setOnClickListener(this)
        btnEight.setOnClickListener(this)
        btnNine.setOnClickListener(this)
        btnZero.setOnClickListener(this)
        btnBack.setOnClickListener(this)
    }


    /**
     * Writes into the first field still holding "_". Because hidden fields are always the trailing
     * ones, digits fill the visible fields left to right. A press with no "_" left changes
     * nothing.
     */
    private fun setText(str: String) {
        if (edtOne.text == "_") edtOne.text = str
        else if (edtTwo.text == "_") edtTwo.text = str
        else if (edtThree.text == "_") edtThree.text = str
        else if (edtFour.text == "_") edtFour.text = str
        else if (edtFive.text == "_") edtFive.text = str
        else if (edtSix.text == "_") edtSix.text = str
        else if (edtSeven.text == "_") edtSeven.text = str
        else if (edtEight.text == "_") edtEight.text = str
        else if (edtNine.text == "_") edtNine.text = str
    }

    /**
     * The "_" marker is how setText finds the next free field and how backSpace finds the last
     * filled one.
     */
    private fun clearAllPin() {
        edtOne.text = "_"
        edtTwo.text = "_"
        edtThree.text = "_"
        edtFour.text = "_"
        edtFive.text = "_"
        edtSix.text = "_"
        edtSeven.text = "_"
        edtEight.text = "_"
        edtNine.text = "_"
        resetBack()
    }

    /**
     * Clears the last filled field, scanning from nine back to one. The counter is not lowered
     * below 0, so a back press with nothing entered changes nothing.
     */
    private fun backSpace() {
        if (enteredDigits != 0) enteredDigits--
        if (edtNine.text != "_") edtNine.text = "_"
        else if (edtEight.text != "_") edtEight.text = "_"
        else if (edtSeven.text != "_") edtSeven.text = "_"
        else if (edtSix.text != "_") edtSix.text = "_"
        else if (edtFive.text != "_") edtFive.text = "_"
        else if (edtFour.text != "_") edtFour.text = "_"
        else if (edtThree.text != "_") edtThree.text = "_"
        else if (edtTwo.text != "_") edtTwo.text = "_"
        else if (edtOne.text != "_") edtOne.text = "_"
    }


    /**
     * Saves the digit count so the next session resumes at it. After a finished run end has
     * already reset it to 4.
     */
    override fun onDestroy() {
        prefs?.countVisible = countVisible
        super.onDestroy()
    }

    /**
     * Back presses never raise the counter, and no press counts while isStart is set.
     */
    override fun onClick(v: View?) {
        if (v !== btnBack && !isStart) enteredDigits++
        if (!isStart) {
            if (v === btnOne) setText("1")
            else if (v === btnTwo) setText("2")
            else if (v === btnThree) setText("3")
            else if (v === btnFour) setText("4")
            else if (v === btnFive) setText("5")
            else if (v === btnSix) setText("6")
            else if (v === btnSeven) setText("7")
            else if (v === btnEight) setText("8")
            else if (v === btnNine) setText("9")
            else if (v === btnZero) setText("0")
            else if (v === btnBack) backSpace()
        }
        // enteredDigits counts digit presses this round, so the answer is checked as soon as
        // countVisible digits are in. isStart is set right away so no further press counts during
        // the 1500 ms before the next round.
        if (enteredDigits == countVisible && !isStart) {
            checkAnswer()
            // Continues while fewer than 16 rounds are answered; the 16th answer goes to end
            // instead.
            if (countAnswers < 16) {
                isStart = true
                // The right and wrong colours stay visible for 500 ms before the fields clear, and
                // the next round starts 1000 ms after that.
                handler.postDelayed({ clearAllPin() }, 500)
                handler.postDelayed({
                    setBackgroundBack()
                    startRemember()
                }, 1500)
            } else end()
        }
    }

    /**
     * Stores the finish time, the peak digit count and the total score on the record, then saves
     * it asynchronously.
     */
    private fun end() {
        rememberItem?.dateTime = System.currentTimeMillis()
        rememberItem?.maxVisible = maxVisible
        rememberItem?.rightCount = scores

        // On failure only the stack trace is printed and the activity stays open; navigation
        // happens only in onSuccess.
        rememberItem?.let {
            orm?.save(it, object : Callback {
                override fun onFailure(queryType: PultusORMQuery.Type, error: PultusORMException) {
                    error.printStackTrace()
                }

                override fun onSuccess(querytype: PultusORMQuery.Type) {
                    // Closes the database instance taken from App in onCreate.
                    orm?.close()
                    // onDestroy stores countVisible, so the reset to four is made there too.
                    countVisible = 4
                    prefs?.countVisible = 4
                    if (isModuleTraining) {
                        endAsModuleTraining()
                    } else {
                        endAsPlainTraining()
                    }
                }
            })
        }
    }

    private fun endAsPlainTraining() {
        startActivity(Intent(this, RememberNumberResultsActivity::class.java))
        finish()
    }

    /**
     * The stored score is the raw total, while the results screen receives the value converted by
     * RememberNumberScoreCalculator.
     */
    private fun endAsModuleTraining() {
        Log.d("RememberNumber", "End, score :: $scores")
        val score = RememberNumberScoreCalculator.getScore(scores)
        val intent = Intent(this, RememberNumberResultsActivity::class.java)
        intent.putExtra("IS_MODULE_TRAINING", true)
        intent.putExtra("TRAINING_SCORE", score)
        // This activity stays open here; onActivityResult finishes it once the results screen
        // returns.
        startActivityForResult(intent, 209)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 209) {
            // Result code 210 from the results screen means the caller should go on to the next
            // training.
            val startNextTraining = resultCode == 210
            val intent = Intent()
            // Carries the raw scores total, not the converted TRAINING_SCORE.
            intent.putExtra("TRAINING_RESULT_AS_INT", scores)
            intent.putExtra("START_NEXT_TRAINING", startNextTraining)
            setResult(MODULE_TRAINING_RESULT, intent)
            finish()
        }
    }

    /**
     * Back never leaves directly; the dialog's last action is what calls the default back
     * handling.
     */
    override fun onBackPressed() {
        showDialog()
    }

    private fun showDialog() {
        if (!dialog().isShowing) {
            dialog().show()
        }
    }

    /**
     * Creates the dialog on first use and reuses the cached one afterwards, so showDialog can
     * check isShowing on the same instance.
     */
    private fun dialog(): AlertDialog {
        return dialog ?: initDialog().also { dialog = it }
    }

    /**
     * The lambdas show the description, restart the run through refresh, start a new round through
     * startRemember, and leave the screen. super.onBackPressed inside the last lambda reaches the
     * superclass handling that onBackPressed here overrides.
     */
    private fun initDialog(): AlertDialog {
        return OrganizerDialog.initDialog(
            this,
            {
                val msg = getString(R.string.remember_number_description)
                showInfoDialog(msg).show()
            },
            null,
            {
                refresh()
            },
            {
                startRemember()
            },
            {
                super.onBackPressed()
            })
    }
}
