/*
 * Runs a timed speed-reading drill. Each round flashes a random run of words one at a time across
 * nine text slots, then opens an answer screen that asks which word came last. fetchWords starts a
 * round on a Timer whose ticks are posted to the UI thread, and showRightAnswerActivity stops the
 * Timer and builds the choices. onResume reads the speed when the user comes back, counts the
 * round and starts the next one. After 15 counted rounds, end saves a Speed record holding the
 * best and average speeds. The count, current, slotIndex and abortTimer fields are shared by these
 * paths, so refresh and the back dialog stop or reset them before any new round.
 */
package com.welrelio.reader.reader.ui.component.speedReading

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Speed
import com.welrelio.reader.reader.repositories.local.fetchers.WordsFetcher
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.training.dialog.OrganizerDialog
import com.welrelio.reader.reader.ui.course.util.scores.SpeedReadingScoreCalculator
import com.welrelio.reader.reader.util.Prefs
import java.util.Collections
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotterknife.bindView
import ninja.sakib.pultusorm.core.PultusORM

class SpeedReadingActivity : BaseActivity() {

    override fun getLayoutId(): Int
        = R.layout.activity_speed_reading

    override fun initPresenter() {}

    override fun initTypeface() {}

    internal val tvOne: TextView by bindView(R.id.tvOne)
    internal val tvTwo: TextView by bindView(R.id.tvTwo)
    internal val tvThree: TextView by bindView(R.id.tvThree)
    internal val tvFour: TextView by bindView(R.id.tvFour)
    internal val tvFive: TextView by bindView(R.id.tvFive)
    internal val tvSix: TextView by bindView(R.id.tvSix)
    internal val tvSeven: TextView by bindView(R.id.tvSeven)
    internal val tvEight: TextView by bindView(R.id.tvEight)
    internal val tvNine: TextView by bindView(R.id.tvNine)
    private val tvSpeed: TextView by bindView(R.id.tvSpeed)
    private val progressSeek: ProgressBar by bindView(R.id.progressSeek)

    /**
     * Loaded fresh for each round and shuffled in place by every generateWords call.
     */
    private var words: WordsFetcher.WordList? = null
    private var rightList: ArrayList<String>? = null
    private var averageList: ArrayList<Int>? = null
    private var speedItem: Speed? = null
    /**
     * A new Timer is made for each round. It is cancelled before the answer screen, the back
     * dialog, a refresh and destroy.
     */
    internal var timer: Timer? = null
    private var speed: Int = 0
    /**
     * Number of rounds answered, from 0 to 15. It sets the progress bar and triggers end at 15.
     */
    private var count = 0
    private var orm: PultusORM? = null

    /**
     * current indexes the round's word list, while slotIndex picks one of the nine slots, 0 to 8.
     */
    internal var current: Int = 0
    internal var slotIndex: Int = 0
    /**
     * Set once the answer screen is requested, so that queued UI posts and the timer's last branch
     * do nothing more. fetchWords clears it at the start of each round.
     */
    internal var abortTimer = false

    private var dialog: AlertDialog? = null

    private var isModuleTraining = false

    override val showBannerAd = false

    override fun initListeners() {

    }

    override val showInterstitialAd = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        setTitle(getString(R.string.speed_reading))

        // Only the presence of the extra is checked, not its value.
        if(intent.hasExtra("IS_MODULE_TRAINING")){
            isModuleTraining = true
        }

        hideLoading()

        // The list is made before the first round, so that round's speed is kept too.
        averageList = arrayListOf()
        fetchWords()
        clearAll()

        orm = (applicationContext as App).dbInstance

        speedItem =  Speed()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // An intent from newInstance carries IS_REFRESH set to true and restarts the whole
        // session.
        if(intent != null) {
            if (intent.getBooleanExtra(IS_REFRESH, false)) {
                refresh()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        speed = Prefs.getInstance(this@SpeedReadingActivity).speedReading
        if (Prefs.getInstance(this@SpeedReadingActivity).flagIsBackSpeed) {
            if (speed > speedItem?.bestSpeed!!) {
                speedItem?.bestSpeed = speed
            }
            count++
            // Counted first, so the 15th answer ends the session with its speed in the best.
            fetchWords()
        }
        progressSeek.progress = count
        tvSpeed.text  = String.format(getString(R.string.speed_s), speed)
        // Cleared so that a later resume, such as after a dialog or an app switch, does not count
        // another round.
        Prefs.getInstance(this).flagIsBackSpeed = false
    }

    private fun fetchWords() {
        // Checked before any word is loaded, so the session ends instead of starting a 16th round.
        if (count == 15) {
            end()
            return
        }

        abortTimer = false
        words = WordsFetcher.getWords(this@SpeedReadingActivity)
        // Yields between 9 and 18 words; see generateWords.
        val generatedWords = generateWords(18)
        showLoading()
        speed = Prefs.getInstance(this@SpeedReadingActivity).speedReading
        current = 0
        slotIndex = 0
        progressSeek.progress = count
        tvSpeed.text = String.format(getString(R.string.speed_s), speed)
        // One speed per round: a round started again from the Back menu adds none.
        if (averageList?.size == count) averageList?.add(speed)
        timer = Timer()
        // The loading overlay hides after 1000 ms, before the first tick at 1500 ms.
        Handler().postDelayed({ hideLoading() }, 1000)
        // The period is 150000 / speed ms: 300 gives 500 ms per word and 600 gives 250 ms. A speed
        // above 150000 would give 0, which scheduleAtFixedRate rejects, so 50 ms is used instead.
        timer?.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    // Runs on the Timer thread and only posts work; every view change happens
                    // inside the posted Runnable.
                    if (current < generatedWords.size) {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                if (abortTimer) {
                                    return
                                }
                                // Checked again because several posts can queue up before current
                                // advances. The post that finds the list used up opens the answer
                                // screen.
                                if (current >= generatedWords.size) {
                                    timer?.cancel()
                                    timer?.purge()
                                    showRightAnswerActivity(generatedWords)
                                    abortTimer = true
                                    return
                                }
                                // Only one slot shows a word at a time. slotIndex walks the nine
                                // slots 0..8 and wraps, while current walks the word list.
                                clearAll()
                                when (slotIndex) {
                                    0 -> tvOne.text = generatedWords[current]
                                    1 -> tvTwo.text = generatedWords[current]
                                    2 -> tvThree.text = generatedWords[current]
                                    3 -> tvFour.text = generatedWords[current]
                                    4 -> tvFive.text = generatedWords[current]
                                    5 -> tvSix.text = generatedWords[current]
                                    6 -> tvSeven.text = generatedWords[current]
                                    7 -> tvEight.text = generatedWords[current]
                                    8 -> tvNine.text = generatedWords[current]
                                }
                                current++
                                slotIndex++
                                if (slotIndex == 9) {
                                    slotIndex = 0
                                }
                            }
                        })
                    } else {
                        timer?.cancel()
                        timer?.purge()
                        // Checked on the UI thread, like the posts above, so the answer screen
                        // opens once.
                        runOnUiThread {
                            if (!abortTimer) {
                                showRightAnswerActivity(generatedWords)
                            }
                            abortTimer = true
                        }
                    }
                }
            }, 1500, if (1500 * 100L / speed > 0) 1500 * 100L / speed else 50
        )
    }

    /**
     * Stops the round and sends RightAnswer a list of choices with the position of the correct
     * one, which is the last word flashed.
     */
    internal fun showRightAnswerActivity(generatedWords: ArrayList<String>) {
        timer?.cancel()
        timer?.purge()
        current = 0
        runOnUiThread(object : Runnable {
            override fun run() {
                clearAll()
                // generateWords(7) always yields 10 words, because nextInt(7) is below 8 and so is
                // raised to 9.
                rightList = generateWords(7)
                val index = Random().nextInt(6)
                // Drops that word if it was drawn among the choices, so it appears only once after
                // the next line.
                rightList?.remove(generatedWords[generatedWords.size - 1])
                // index lies in 0..5, so the correct word replaces one of the first six choices.
                rightList?.set(index, generatedWords[generatedWords.size - 1])
                startActivity(RightAnswer.newIntent(this@SpeedReadingActivity, (rightList ?: throw NullPointerException("Null rightList")), index))
            }
        })
    }

    private fun end() {
        // One speed was added for each of the 15 rounds, so the sum is divided by 15 with integer
        // division: a sum of 4500 gives 300.
        speedItem?.averageSpeed = ((averageList?.sum())?.div(15) ?: throw NullPointerException("Null average"))
        speedItem?.let {
            orm?.save(it)
        }
        abortTimer = true
        // The ORM is closed here and again in onDestroy.
        orm?.close()

        if(isModuleTraining){
            endAsModuleTraining()
            return
        }
        endAsPlainTraining()
    }

    private fun endAsPlainTraining(){
        startActivity(Intent(this, SpeedReadingFinishActivity::class.java))
        finish()
    }

    private fun endAsModuleTraining(){
        Log.d("SpeedReading", "End, avg speed :: ${speedItem?.averageSpeed}, last speed :: $speed")
        // Stores the last round's speed, not the average, and the score below also comes from that
        // last speed.
        prefs?.saveCourseSpeedReadingResult(speed)

        val score: Int = SpeedReadingScoreCalculator.getScore(speed)
        val finishIntent = Intent(this, SpeedReadingFinishActivity::class.java)
        finishIntent.putExtra("IS_MODULE_TRAINING", true)
        finishIntent.putExtra("TRAINING_SCORE", score)
        // Request code 209 is matched in onActivityResult, which then returns this screen's own
        // result.
        startActivityForResult(finishIntent, 209)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 209) {
            // Result code 210 from the finish screen means the next training should start.
            val startNextTraining = (resultCode == 210)
            with(Intent()) {
                putExtra("TRAINING_RESULT_AS_INT", speed)
                putExtra("START_NEXT_TRAINING", startNextTraining)
                // The caller gets the last speed and the next-training flag under
                // MODULE_TRAINING_RESULT.
                setResult(MODULE_TRAINING_RESULT, this)
            }

            finish()
        }
    }

    internal fun clearAll() {
        tvOne.text = ""
        tvTwo.text = ""
        tvThree.text = ""
        tvFour.text = ""
        tvFive.text = ""
        tvSix.text = ""
        tvSeven.text = ""
        tvEight.text = ""
        tvNine.text = ""
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> showInfoDialog(getString(R.string.speed_reading_description)).show()
            R.id.action_refresh -> refresh()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides the options menu item at position 2.
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * size comes from nextInt(count) and is raised to 9 when below 8, and the loops run from 0 to
     * size inclusive. For count 18: a draw of 0 to 7 gives 10 words, 8 gives 9 words and 9 to 17
     * gives 10 to 18 words.
     */
    private fun generateWords(count: Int): ArrayList<String> {
        val list = ArrayList<String>()
        val rand = Random()
        var size = rand.nextInt(count)
        val listInt = ArrayList<Int>()
        if (size < 8) {
            size = 9
        }
        for (i in 0..size) {
            listInt.add(i)
        }
        // The shuffle makes the first size+1 entries a random pick. words needs at least size+1
        // entries, and an entry whose word is null adds nothing.
        Collections.shuffle(words ?: throw NullPointerException("Null words"))
        for (i in 0..size) {
            val index = rand.nextInt(listInt.size)
            (words ?: throw NullPointerException("Null words"))[listInt[index]].word?.let { list.add(it) }
            // Removing each drawn index means no entry is picked twice.
            listInt.removeAt(index)
        }
        return list
    }

    override fun onBackPressed() {
        showDialog()
    }

    /**
     * Stops the round and blanks the slots while the dialog is shown. A dismissed dialog does not
     * restart the timer by itself.
     */
    private fun showDialog() {
        timer?.cancel()
        timer?.purge()
        clearAll()
        if (!getDialog().isShowing) {
            getDialog().show()
        }
    }

    private fun getDialog(): AlertDialog {
        // Built once and reused, so repeated Back presses do not stack dialogs.
        return dialog ?: initDialog().also { dialog = it }
    }

    private fun initDialog(): AlertDialog {
        // The callbacks passed, in order, are: show the info text, none, restart the session,
        // start the round again, and leave through the default back handling.
        return OrganizerDialog
            .initDialog(this,
                { showInfoDialog(getString(R.string.speed_reading_description)).show() },
                null,
                { refresh() },
                { fetchWords() },
                { super.onBackPressed() }
            )
    }

    override fun onDestroy() {
        timer?.cancel()
        timer?.purge()
        orm?.close()
        // Clears the stored speed-reading prefs so that the next launch starts from them empty.
        Prefs.getInstance(this).clearSpeedReading()
        super.onDestroy()
    }

    private fun refresh() {
        // The progress and averages are reset before fetchWords, which adds the new first round's
        // speed to the emptied list.
        count = 0
        averageList?.clear()
        progressSeek.progress = count
        timer?.cancel()
        timer?.purge()
        fetchWords()
    }

    companion object {
        fun newInstance(context: Context): Intent {
            val intent = Intent(context, SpeedReadingActivity::class.java)
            intent.putExtra(IS_REFRESH, true)
            return intent
        }

        /**
         * The extra key that newInstance sets and onNewIntent reads.
         */
        val IS_REFRESH = "refresh"
        val MODULE_TRAINING_RESULT = 303
    }
}
