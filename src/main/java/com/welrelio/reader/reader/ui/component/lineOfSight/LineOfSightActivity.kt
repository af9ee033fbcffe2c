/*
 * Runs a timed letter-comparison drill on a grid of random letters with 45, 63 or 81 cells, built
 * once per run. A Timer then swaps in a shuffled set of 4 or 8 letters every 1500 ms for 40
 * rounds, and in each round one slot may hold a different letter. Board size and dot count come
 * from launch extras in module training and from Prefs otherwise. Presses on the mistake button
 * count once per round, and after the last round a LineOfSight record is saved and a result screen
 * opens. Pausing, back presses and the organizer dialog cancel the timer, while continue, restart
 * or a settings change re-create it, either keeping or resetting the round counters.
 */
package com.welrelio.reader.reader.ui.component.lineOfSight

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.LineOfSight
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.course.util.scores.SightFieldScoreCalculator
import com.welrelio.reader.reader.util.Prefs

import java.util.Collections
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import kotterknife.bindView

import ninja.sakib.pultusorm.callbacks.Callback
import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMQuery
import ninja.sakib.pultusorm.exceptions.PultusORMException

class LineOfSightActivity : BaseActivity() {

    /**
     * Intent extra keys read in onCreate, plus the result code returned to the caller of a module
     * training run.
     */
    companion object {
        const val MODULE_TRAINING_RESULT = 302
        const val FIELD_TYPE_4_DOTS = "FIELD_TYPE_4_DOTS"
        const val FIELD_TYPE_8_DOTS = "FIELD_TYPE_8_DOTS"
        const val BOARD_SIZE_SMALL = "BOARD_SIZE_SMALL"
        const val BOARD_SIZE_MEDIUM = "BOARD_SIZE_MEDIUM"
        const val BOARD_SIZE_LARGE = "BOARD_SIZE_LARGE"
    }

    private val gvLetters: GridView by bindView(R.id.gvLetters)
    private val btnMistake: Button by bindView(R.id.btnMistake)
    override fun getLayoutId() = R.layout.activity_line_of_sight
    val progressSeek: ProgressBar by bindView(R.id.progressSeek)
    /**
     * Created in startTimer; timer ticks read it, and a lateinit property throws if it is read
     * before it is assigned.
     */
    public lateinit var adapter: LettersAdapter
    private var sightItem: LineOfSight? = null
    var timer: Timer? = null
    var btnClicked = false
    /**
     * Alphabet for the current locale, reassigned by initLettersList each time a board is built;
     * each round draws its letters from the whole list.
     */
    lateinit var list: ArrayList<String>
    val rand = Random()
    /**
     * Rounds shown in the current run, from 0 to 40; it drives progressSeek and the end check, and
     * a value above 0 marks a started run in onResume.
     */
    var roundCount = 0
    var isRight = false
    /**
     * Rounds in which the mistake button was pressed, at most one per round.
     */
    private var countFounded = 0
    /**
     * Rounds whose odd slot held a different letter; it raises the chance that later rounds are
     * forced identical, and it is the value scored and returned in module training.
     */
    var countMistakes = 0
    var isPause = false
    private var size = 0
    var dotsCount = 0
    private var dialog: AlertDialog? = null
    override val showBannerAd = false
    override val showInterstitialAd = true

    /**
     * -1 means no extra was given, so the Prefs value applies; board values 0, 1 and 2 map to 45,
     * 63 and 81 cells, and field values 0 and 1 map to 4 and 8 dots.
     */
    private var definedBoardSize = -1
    private var definedFieldType = -1

    private var isModuleTraining = false

    private var orm: PultusORM? = null

    override fun initListeners() {
        btnMistake.setOnClickListener { v ->
            if (!btnClicked) {
                // btnClicked is cleared at each new round, so repeated presses within one round
                // add only one to countFounded.
                btnClicked = true
                countFounded++
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        title = getString(R.string.line_of_sight)
        sightItem = LineOfSight()
        orm = (applicationContext as App).dbInstance
        prefs = Prefs.getInstance(this)

        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true

            // These checks run in order, so if several extras are present the larger board and the
            // 8-dot field win.
            if (intent.hasExtra(BOARD_SIZE_SMALL)) {
                definedBoardSize = 0
            }
            if (intent.hasExtra(BOARD_SIZE_MEDIUM)) {
                definedBoardSize = 1
            }
            if (intent.hasExtra(BOARD_SIZE_LARGE)) {
                definedBoardSize = 2
            }
            if (intent.hasExtra(FIELD_TYPE_4_DOTS)) {
                definedFieldType = 0
            }
            if (intent.hasExtra(FIELD_TYPE_8_DOTS)) {
                definedFieldType = 1
            }
        }

        size = getBoardSize()
        dotsCount = getRowHeight()

        progressSeek.max = 40

        // The first board is built 1500 ms after creation, and its first round follows 4500 ms
        // after that.
        Handler().postDelayed({
            startTimer()
        }, 1500)
    }

    private fun getBoardSize(): Int {
        // If no branch matches, including a null prefs, the size field keeps its previous value
        // and that is returned; for example a stored boardSize of 1 gives 63.
        when (if (definedBoardSize != -1) definedBoardSize else prefs?.boardSize) {
            0 -> size = 45
            1 -> size = 63
            2 -> size = 81
        }
        return size
    }

    private fun getDots(): Int {
        // Uses the same fallback as getBoardSize: an unmatched type leaves dotsCount as it was.
        when (if (definedFieldType != -1) definedFieldType else prefs?.fieldType) {
            0 -> dotsCount = 4
            1 -> dotsCount = 8
        }
        return dotsCount
    }

    override fun onResume() {
        super.onResume()
        // The left operand is read before getBoardSize() or getDots() overwrites the field, so the
        // old value is compared. roundCount > 0 limits the restart to a run that has already started.
        if (size != getBoardSize() && roundCount > 0) {
            refresh()
        } else {
            if (dotsCount != getDots() && roundCount > 0) {
                refresh()
            } else {
                // Reached after returning from onPause with unchanged settings; the run stays
                // frozen behind the organizer dialog until the user picks an action.
                if (isPause) {
                    val inflater = LayoutInflater.from(this)
                    val v = inflater.inflate(R.layout.dialog_organizer, null)

                    val ivExit = v.findViewById<ImageView>(R.id.ivExit)
                    showDialog(v)
                    // Calls the superclass back handler directly, because the overridden
                    // onBackPressed would only open this dialog again.
                    ivExit.setOnClickListener { v ->
                        dialog?.dismiss()
                        super.onBackPressed()
                    }
                }
            }
        }
    }

    private fun showDialog(v: View) {
        // Stopping the timer here halts rounds while the dialog is open, even when isPause was not
        // set, as on a back press.
        timer?.cancel()
        timer?.purge()

        val ivHelp = v.findViewById(R.id.ivHelp) as ImageView
        val ivRestart = v.findViewById(R.id.ivRestart) as ImageView
        val ivSettings = v.findViewById(R.id.ivSettings) as ImageView
        val ivContinue = v.findViewById(R.id.ivContinue) as ImageView

        val settingsContainer = v.findViewById(R.id.settings_container) as LinearLayout

        dialog = AlertDialog.Builder(this).apply {
            setView(v)
            setCancelable(false)
        }.create()

        // Module training fixes the board and field from its extras, so the settings entry is
        // hidden.
        settingsContainer.visibility = if (isModuleTraining) View.GONE else View.VISIBLE

        ivHelp.setOnClickListener { v ->
            showInfoDialog(getString(R.string.line_of_sight_description)).show()
        }
        // Leaving for settings triggers onPause; on return, onResume compares the stored size and
        // dotsCount and restarts the run if either changed.
        ivSettings.setOnClickListener { v ->
            startActivity(Intent(this, SightSettingsActivity::class.java))
            dialog?.dismiss()
        }
        ivRestart.setOnClickListener { v ->
            refresh()
            dialog?.dismiss()
        }
        // Keeps roundCount and the counters, so the run resumes where it stopped; timer()
        // schedules a new Timer whose next round comes 4500 ms later.
        ivContinue.setOnClickListener { v ->
            isPause = false
            timer()
            dialog?.dismiss()
        }
        dialog?.show()
    }

    override fun onBackPressed() {
        val inflater = LayoutInflater.from(this)
        val v = inflater.inflate(R.layout.dialog_organizer, null)

        val ivExit = v.findViewById<ImageView>(R.id.ivExit)

        // A back press never exits directly; only the exit icon in the dialog finishes the
        // activity.
        showDialog(v)
        ivExit.setOnClickListener { v ->
            dialog?.dismiss()
            super.onBackPressed()
        }
    }

    private fun startTimer() {
        hideLoading()
        // Order matters: getLettersArray fills list before timer() starts the ticks that read it,
        // and the adapter is set before any tick calls setNewLetters.
        adapter = LettersAdapter(getLettersArray(getBoardSize()) , getDots())
        adapter.setRowHeight(getRowHeight())
        gvLetters.adapter = adapter
        timer()
    }

    /**
     * Each tick runs on the timer thread, so UI changes go through runOnUiThread. The first tick
     * comes 4500 ms after scheduling and then one every 1500 ms. Paused ticks return early and do
     * not advance roundCount.
     */
    private fun timer() {
        timer?.cancel()
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (!isPause) {
                    // roundCount matches progressSeek.max, so a run is 40 rounds,
                    // about 60 s plus the start delay.
                    if (roundCount < 40) {
                        val array = ArrayList<String>()
                        roundCount++

                        var letter = list[rand.nextInt(list.size)]
                        // Both letters are drawn independently, so they can match by chance even
                        // without the forced match below; with countMistakes at 10, nextInt(40)
                        // falls below 10 in 10 of 40 cases, a 25% forced match.
                        var oddLetter = list[rand.nextInt(list.size)]

                        // the more mismatches so far, the likelier all dots show the same letter
                        if (countMistakes > rand.nextInt(40)) {
                            oddLetter = letter
                        }

                        // One slot holds oddLetter and the rest hold letter: 4 slots, or 8 with
                        // eight dots. The round differs only when oddLetter differs.
                        array.add(oddLetter)
                        array.add(letter)
                        array.add(letter)
                        array.add(letter)

                        if (dotsCount == 8) {
                            array.add(letter)
                            array.add(letter)
                            array.add(letter)
                            array.add(letter)
                        }

                        // isRight is true when every slot shows the same letter.
                        isRight = letter == oddLetter

                        if (!isRight) {
                            countMistakes++
                        }

                        // Shuffling moves the odd letter to a random slot instead of leaving it
                        // first.
                        Collections.shuffle(array)

                        runOnUiThread {
                            // Clearing btnClicked at each new round lets the button count once
                            // more.
                            btnClicked = false
                            adapter.setNewLetters(array)
                            progressSeek.progress = roundCount
                        }
                    } else {
                        // Reached on the 41st unpaused tick, once roundCount has reached 40;
                        // cancelling stops further ticks before the save.
                        timer?.cancel()
                        timer?.purge()
                        end()
                    }
                }
            }
        }, 4500, 1500)
    }

    /**
     * Called from the timer task, so it runs on the timer thread. Board size and dot count are
     * read again from extras or Prefs rather than taken from size and dotsCount. Navigation
     * happens only after the save succeeds; on failure the stack trace is printed and the activity
     * stays on the finished board.
     */
    fun end() {
        sightItem?.apply {
            dateTime = System.currentTimeMillis()
            tableSize = getBoardSize()
            fieldType = getDots()
            countMistakes = this@LineOfSightActivity.countMistakes
            founded = countFounded
        }

        sightItem?.let { item ->
            orm?.save(item, object : Callback {
                override fun onFailure(type: PultusORMQuery.Type, exception: PultusORMException) {
                    exception.printStackTrace()
                }

                // Routes to the plain or the module result path only once the record is stored.
                override fun onSuccess(type: PultusORMQuery.Type) {
                    orm?.close()

                    if (isModuleTraining) {
                        endAsModuleTraining()
                    } else {
                        endAsPlainTraining()
                    }
                }
            })
        }
    }

    /**
     * Finishes after opening the result screen, so this activity is no longer on the back stack to
     * return to.
     */
    private fun endAsPlainTraining() {
        val intent = Intent(this, SightResultActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Stays open beneath the result screen, started with request code 209, so onActivityResult can
     * pass the outcome back to the module's caller. The score is computed from countMistakes
     * alone.
     */
    private fun endAsModuleTraining() {
        timer?.cancel()

        Log.d("LineOfSight", "End, mistakes :: " + countMistakes)

        val score = SightFieldScoreCalculator.getScore(countMistakes)

        val intent = Intent(this, SightResultActivity::class.java).apply {
            putExtra("IS_MODULE_TRAINING", true)
            putExtra("TRAINING_SCORE", score)
        }

        startActivityForResult(intent, 209)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == 209) {
            // Result code 210 from the result screen asks the caller to start the next training;
            // any other code, including a cancelled result, gives false.
            val startNextTraining = resultCode == 210
            val intent = Intent().apply {
                putExtra("TRAINING_RESULT_AS_INT", countMistakes)
                putExtra("START_NEXT_TRAINING", startNextTraining)
            }
            // Returns countMistakes as the int result together with the next-training flag, then
            // closes.
            setResult(MODULE_TRAINING_RESULT, intent)
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Only sets the flag; ticks keep firing but return early, and onResume turns the flag into
        // the dialog.
        isPause = true
    }

    override fun onDestroy() {
        // Cancels the Timer so that its thread stops and no tick touches the destroyed views.
        timer?.cancel();
        super.onDestroy()
    }

    private fun getRowHeight(): Int {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Row height is a ninth of half the screen height, using integer division: a 1920 px tall
        // display gives 960 / 9 = 106.
        return size.y / 2 / 9
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> {
                showInfoDialog(getString(R.string.line_of_sight_description)).show()
            }
            R.id.action_refresh -> {
                refresh()
            }
            R.id.action_settings -> {
                startActivity(Intent(this, SightSettingsActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resets the run, with countMistakes and countFounded, and rebuilds the board and adapter after
     * 1000 ms.
     */
    private fun refresh() {
        showLoading()
        timer?.cancel()
        timer?.purge()
        isRight = false
        isPause = false
        progressSeek.progress = 0
        roundCount = 0
        countMistakes = 0
        countFounded = 0

        // startTimer hides the loading view shown above and builds a new board with the current
        // settings.
        Handler().postDelayed({
            startTimer()
        }, 1000)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (isModuleTraining && menu != null) {
            // Hides the menu item at index 2 during module training.
            menu.getItem(2)?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    private fun getLettersArray(length: Int): List<String> {
        initLettersList()
        // Builds one letter per grid cell, for example 45 for the small board; cells are drawn
        // independently, so letters can repeat.
        val list = ArrayList<String>(length)
        for (i in 0 until length) {
            // nextInt(25) limits board letters to the first 25 entries of whichever alphabet was
            // loaded, while rounds draw from the full list.
            list.add(this.list[rand.nextInt(25)])
        }
        return list
    }

    /**
     * Picks the alphabet by the device language code; any language other than de, es or ru,
     * including en, gets the Latin letters. The lists hold 26, 27, 29 and 33 letters.
     */
    private fun initLettersList() = when (Locale.getDefault().language) {
        "de" -> useGermanLetters()
        "en" -> useLatinLetters()
        "es" -> useSpanishLetters()
        "ru" -> useRussianLetters()
        else -> useLatinLetters()
    }

    private fun useLatinLetters() {
        list = arrayListOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
                "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    }

    private fun useSpanishLetters() {
        list = arrayListOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
                "Ñ", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    }

    private fun useGermanLetters() {
        list = arrayListOf("A", "Ä", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
                "O", "Ö", "P", "Q", "R", "S", "T", "U", "Ü", "V", "W", "X", "Y", "Z")
    }

    private fun useRussianLetters() {
        list = arrayListOf("А", "Б", "В", "Г", "Д", "Е", "Ё", "Ж", "З", "И", "Й", "К", "Л", "М", "Н", "О",
                "П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Ъ", "Ы", "Ь", "Э", "Ю", "Я")
    }

    override fun initTypeface() {

    }

    override fun initPresenter() {

    }
}
