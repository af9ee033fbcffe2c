/*
 * Runs a Schulte table exercise: a grid holds the numbers 1 to rows×columns in shuffled order, and
 * the player taps them in ascending order against a timer. onResume loads the options and calls
 * refresh. In module training the options come from intent extras; otherwise they come from
 * default shared preferences. refresh rebuilds the grid and, after a 1.5 s delay, starts a Timer
 * that adds 0.1 to time on each 100 ms tick. Touches go through onItem to itemTouchDown and
 * itemTouchUp, which compare the cell text with nextItemValue and call end after the last number.
 * end updates the best score, saves a Shulte record through PultusORM and hands off to
 * ShulteResultsActivity; pausing or pressing Back stops the timer and shows the organizer dialog,
 * whose continue action resumes from the accumulated time.
 */
package com.welrelio.reader.reader.ui.component.shultTable.shulteNew

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Shulte
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.shultTable.shulteResults.ShulteResultsActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteSettings.ShulteSettingsActivity
import com.welrelio.reader.reader.ui.component.training.dialog.OrganizerDialog
import com.welrelio.reader.reader.ui.course.util.scores.ShultScoreCalculator

import java.util.Collections
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import kotterknife.bindView

import ninja.sakib.pultusorm.callbacks.Callback
import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMQuery
import ninja.sakib.pultusorm.exceptions.PultusORMException

class ShultTableActivity : BaseActivity() {
    override val showInterstitialAd: Boolean
        get() = false
    override val showBannerAd: Boolean
        get() = false

    /**
     * Set from SHUFFLE_ON_TOUCH or the shuffle preference; when true, every touch release rebuilds
     * the grid in a fresh order.
     */
    var isShuffle = false
    /**
     * In finger-eyes mode cells get no touch listener, and a tap on the grid stops the run and
     * shows the result dialog. Such a run is never saved or compared with the best score.
     */
    var isFingerEyes = false
    /**
     * Keeps timer() and continueTraining from starting a second Timer; showDialog and refresh
     * clear it.
     */
    private var isRunning = false
    private var timer: Timer? = null

    private val tvNext: TextView by bindView(R.id.tvNext)
    /**
     * Text of the cell expected next, compared as a string with the touched cell's text. After the
     * last number it becomes "null", which is the end signal.
     */
    private var nextItemValue = "1"
    private val tvTimer: TextView by bindView(R.id.tvTimer)
    private val tvBest: TextView by bindView(R.id.tvBestScore)
    private val rlStats: RelativeLayout by bindView(R.id.rlStats)

    private var isPause = false
    private var isSettings = false

    /**
     * Color resources picked at random for each cell in multicolor mode; the range 0..3 used in
     * generateTable matches these four entries.
     */
    private val colors = intArrayOf(R.color.colorRed, R.color.colorBlack, R.color.colorGreen, R.color.orange)
    /**
     * Defaults only; the intent extras or checkSettings replace them before the first grid is
     * built.
     */
    private var rows = 4
    private var columns = 8
    private var itemList: ArrayList<TextView>? = null
    private var genArr: IntArray? = null
    private val gl: GridLayout by bindView(R.id.gl)
    private var isFullScreen = false
    private var isMulticolor = false
    private var isModuleTraining = false
    private var shulteItem: Shulte? = null
    private var orm: PultusORM? = null
    private var dialog: AlertDialog? = null

    /**
     * Elapsed seconds built only from timer ticks (0.1 per 100 ms), so time spent paused or in
     * dialogs is not counted.
     */
    var time: Float = 0f
    var millisecondTime: Long = 0
    var startTime: Long = 0
    var seconds: Float = 0f
    var minute: Long = 0

    companion object {
        /**
         * Result code sent back to the caller of a module training run, together with the time and
         * the next-training flag.
         */
        val MODULE_TRAINING_RESULT = 300
        /**
         * Intent extra keys. For the boolean options only the presence of the key is checked, so
         * an extra holding false still turns the option on.
         */
        val IS_MULTI_COLOR = "IS_MULTI_COLOR"
        val NUMBER_OF_ROWS = "NUMBER_OF_ROWS"
        val NUMBER_OF_COLUMNS = "NUMBER_OF_COLUMNS"
        val SHUFFLE_ON_TOUCH = "SHUFFLE_ON_TOUCH"
        val IN_FULL_SCREEN = "IN_FULL_SCREEN"
        val USE_ONLY_EYES = "USE_ONLY_EYES"
    }

    override fun getLayoutId() = R.layout.activity_shult_table2
    override fun initTypeface() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        title = getString(R.string.shulte_table)
        orm = (applicationContext as App).dbInstance
        shulteItem = Shulte()
        // Module training reads its options from the intent once here; checkSettings then skips
        // the preferences for the whole life of the screen.
        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
            rows = intent.getIntExtra(NUMBER_OF_ROWS, 4)
            columns = intent.getIntExtra(NUMBER_OF_COLUMNS, 8)
            isShuffle = intent.hasExtra(SHUFFLE_ON_TOUCH)
            isFullScreen = intent.hasExtra(IN_FULL_SCREEN)
            isMulticolor = intent.hasExtra(IS_MULTI_COLOR)
            isFingerEyes = intent.hasExtra(USE_ONLY_EYES)
        }

        // 9999.0f marks that no best score is stored and is shown as 0:0. Otherwise the seconds
        // are split into minutes and tenths, so 75.3 shows as 1:15.3.
        tvBest.text = if (prefs?.bestScore!! == 9999.0f) {
            String.format(getString(R.string.best_s), "0:0")
        } else {
            String.format(getString(R.string.best_s), "${(prefs?.bestScore!! / 60).toInt()}:${String.format("%.1f", prefs?.bestScore!! % 60)}")
        }
    }

    override fun initListeners() {}


    /**
     * Rebuilds the grid from scratch with a fresh shuffle and one white TextView per number.
     * itemList keeps the same order as the grid children, so getItemIndex can map a touched view
     * back to its index.
     */
    private fun generateTable() {
        gl.removeAllViews()
        itemList = ArrayList(rows * columns)
        genArr = generateDigits(rows * columns)
        hideLoading()
        // Larger text is used only when both dimensions are at most 6: a 5×5 grid uses 36sp and a
        // 5×8 grid uses 26sp.
        val textSize = if (rows <= 6 && columns <= 6) 36f else 26f
        // The grid's column count comes from rows and its row count from columns. getRowHeight
        // sizes the cells to match, taking width from rows and height from columns.
        gl.columnCount = rows
        gl.rowCount = columns
        for (i in 1..genArr!!.size) {
            val tv = TextView(this@ShultTableActivity)
            val lp = ViewGroup.LayoutParams(getRowHeight(false), getRowHeight(true))
            tv.layoutParams = GridLayout.LayoutParams(lp)
            (tv.layoutParams as GridLayout.LayoutParams).setMargins(1, 1, 1, 1)
            tv.gravity = Gravity.CENTER

            // The grid click listener is set once per cell, each time to the same action, so it
            // ends up as a single listener.
            if (!isFingerEyes) tv.setOnTouchListener(onItem)
            else gl.setOnClickListener {
                timer?.cancel()
                showDialogFingerEyes().show()
            }

            if (isMulticolor) tv.setTextColor(ContextCompat.getColor(this@ShultTableActivity, colors[Random().nextInt(4)]))
            else tv.setTextColor(Color.BLACK)
            tv.setBackgroundColor(Color.WHITE)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            tv.text = genArr!![i - 1].toString()
            itemList!!.add(tv)
            gl.addView(tv)
        }
    }

    /**
     * Linear search over the cells; a view not found in itemList maps to index 0.
     */
    private fun getItemIndex(itemView: View): Int = (0 until rows * columns).firstOrNull { itemList?.get(it) == itemView } ?: 0

    /**
     * Returns true on ACTION_DOWN so the same view keeps receiving the later UP or CANCEL event,
     * which resets its colors.
     */
    private val onItem = View.OnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                itemTouchDown(getItemIndex(view))
                return@OnTouchListener true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> itemTouchUp(getItemIndex(view))
        }
        false
    }


    /**
     * A correct touch paints the cell green and advances nextItemValue; a wrong one paints it red.
     * Either color lasts only until itemTouchUp. With 25 cells, touching 25 when it is expected
     * makes getNextNumberItem return null, whose string is "null", so end runs.
     */
    private fun itemTouchDown(itemIndex: Int) {
        val item = itemList!![itemIndex]
        if (item.text == nextItemValue) {
            item.setBackgroundColor(ContextCompat.getColor(this@ShultTableActivity, R.color.colorGreen))
            if (!isMulticolor) item.setTextColor(Color.WHITE)
            nextItemValue = getNextNumberItem(nextItemValue, rows * columns).toString()
            if (nextItemValue == "null") end()
            else tvNext.text = String.format(getString(R.string.next_digit_s), nextItemValue)
        } else {
            item.setBackgroundColor(Color.RED)
            if (!isMulticolor) item.setTextColor(Color.WHITE)
        }
    }

    /**
     * Resets the cell to white. With shuffle on, the grid is rebuilt 50 ms later while
     * nextItemValue is kept, so the player carries on from the same number in a new layout.
     */
    private fun itemTouchUp(itemIndex: Int) {
        val item = itemList!![itemIndex]
        item.setBackgroundColor(Color.WHITE)
        if (!isMulticolor) item.setTextColor(Color.BLACK)
        if (isShuffle) Handler().postDelayed({ generateTable() }, 50)
    }

    override fun onBackPressed() = showDialog()

    /**
     * Stops the timer and clears isRunning so that continueTraining can start a new Timer later.
     * The shared dialog is shown only if it is not already visible.
     */
    private fun showDialog() {
        timer?.cancel()
        timer?.purge()
        isRunning = false
        if (!(getDialog().isShowing)) getDialog().show()
    }

    /**
     * The lambdas go to OrganizerDialog in this order: info, settings (null during module
     * training), restart, continue and leave. Leave calls super.onBackPressed, because this
     * class's onBackPressed would only show the dialog again.
     */
    private fun initDialog(): AlertDialog {
        return OrganizerDialog.initDialog(
                this,
                {
                    showInfoDialog(getString(R.string.shulte_table_description)).show()
                },
                if (isModuleTraining) null
                else onSettingsClick(),
                { refresh() },
                { continueTraining() },
                { super.onBackPressed() }
        )
    }

    private fun onSettingsClick(): () -> Unit = {
        isSettings = true
        startActivity(Intent(this, ShulteSettingsActivity::class.java))
    }

    /**
     * Builds the dialog on first use and reuses the same instance afterwards.
     */
    private fun getDialog() = dialog ?: initDialog().also { dialog = it }

    /**
     * Restarts ticking without resetting time, so the run resumes from the elapsed value. If a
     * Timer is still running, only the dialog is dismissed.
     */
    private fun continueTraining() {
        if (isRunning) {
            getDialog().dismiss()
            return
        }
        isRunning = true
        timer = Timer()
        // Timer runs on its own thread, so the label update is posted to the UI thread. With zero
        // initial delay, the first tick adds 0.1 at once.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                time += 0.1f
                millisecondTime = SystemClock.uptimeMillis() - startTime
                seconds = time
                minute = (seconds / 60).toLong()
                seconds %= 60
                runOnUiThread { tvTimer.text = String.format(getString(R.string.timer_s), "$minute:${String.format("%.1f", seconds)}") }
            }
        }, 0, 100)
    }

    /**
     * Returning from a pause shows the dialog, which also clears isRunning so that continue can
     * restart the timer. The first start and a return from settings reload the options and begin a
     * new run instead.
     */
    override fun onResume() {
        super.onResume()
        if (isPause && !isSettings) showDialog()
        else checkSettings()
    }

    /**
     * Row and column counts are stored as strings with default "5" and parsed with toInt.
     */
    private fun checkSettings() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        if (!isModuleTraining) {
            isFullScreen = sharedPref.getBoolean(getString(R.string.schulte_table_settings_fullscreen_preference_key), false)
            columns = sharedPref.getString(getString(R.string.schulte_table_settings_column_count_preference_key), "5")!!.toInt()
            rows = sharedPref.getString(getString(R.string.schulte_table_settings_row_count_preference_key), "5")!!.toInt()
            isMulticolor = sharedPref.getBoolean(getString(R.string.schulte_table_settings_multicolor_key), false)
            isFingerEyes = sharedPref.getBoolean(getString(R.string.schulte_table_settings_finger_eyes_key), false)
            isShuffle = sharedPref.getBoolean(getString(R.string.schulte_table_settings_shuffle_on_touch_key), false)
        }

        shulteItem?.tableSize = columns * rows
        if (isFingerEyes) tvBest.visibility = View.GONE else tvBest.visibility = View.VISIBLE
        // Full screen hides every stat view and the action bar and swaps the window flags. The
        // other branch restores them, but leaves tvBest as set on the line just above.
        if (isFullScreen) {
            tvBest.visibility = View.GONE
            tvTimer.visibility = View.GONE
            tvNext.visibility = View.GONE
            rlStats.visibility = View.GONE
            supportActionBar?.hide()
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            supportActionBar?.show()
            tvTimer.visibility = View.VISIBLE
            tvNext.visibility = View.VISIBLE
            rlStats.visibility = View.VISIBLE
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        }
        // Cleared here so that the next pause and resume shows the dialog rather than reloading
        // the settings.
        isSettings = false
        refresh()
    }

    /**
     * Stops ticking and dismisses the dialog; isPause makes onResume show the dialog again.
     */
    override fun onPause() {
        super.onPause()
        timer?.cancel()
        getDialog().dismiss()
        isPause = true
    }

    /**
     * A normal run is recorded first, and navigation happens only from the save's onSuccess
     * callback. A finger-eyes run goes straight to endTraining.
     */
    private fun end() {
        timer?.cancel()
        // A lower time is better, so the best score is replaced only by a smaller time. Finger-eyes
        // runs don't count toward it.
        if (!isFingerEyes && prefs?.bestScore!! > time) saveBestResult()
        if (!isFingerEyes) {
            shulteItem?.tableSize = columns * rows
            shulteItem?.dateTime = System.currentTimeMillis()
            shulteItem?.time = time
            (shulteItem)?.let {
                orm?.save(it, object : Callback {
                    override fun onFailure(type: PultusORMQuery.Type, exception: PultusORMException) {
                        exception.printStackTrace()
                        print(type.name)
                    }

                    override fun onSuccess(type: PultusORMQuery.Type) {
                        print(type.name)
                        endTraining()
                    }
                })
            }
        } else endTraining()
    }

    /**
     * Closes the ORM instance before leaving, then chooses the results flow by mode.
     */
    private fun endTraining() {
        orm?.close()
        if (isModuleTraining) endAsModuleTraining()
        else endAsPlainTraining()
    }

    /**
     * Cell size in pixels, from the display size. Width is display width / rows; height is display
     * height / columns in full screen and display width / columns otherwise. A 1080-pixel-wide
     * display with 5 rows and 5 columns gives 216×216 cells outside full screen.
     */
    private fun getRowHeight(isHeight: Boolean) = Point().also {
        windowManager.defaultDisplay.getSize(it)
    }.let {
        if (isHeight) if (isFullScreen) it.y / columns else it.x / columns
        else if (isFullScreen) it.x / rows else it.x / rows
    }

    /**
     * Ticks the same way as continueTraining, but returns at once when a Timer is already running.
     */
    private fun timer() {
        if (isRunning) return
        isRunning = true
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                time += 0.1f
                millisecondTime = SystemClock.uptimeMillis() - startTime
                seconds = time
                minute = (seconds / 60).toLong()
                seconds %= 60
                runOnUiThread { tvTimer.text = String.format(getString(R.string.timer_s), "$minute:${String.format("%.1f", seconds)}") }
            }
        }, 0, 100)
    }

    /**
     * add(it - 1, it) appends 1..count in order, and the shuffle turns that into a random
     * permutation; count 4 could give [3, 1, 4, 2]. A count of 0 gives an empty array.
     */
    private fun generateDigits(count: Int): IntArray {
        val list = ArrayList<Int>()
        (1..count).map { list.add(it - 1, it) }
        Collections.shuffle(list)
        return list.toIntArray()
    }

    /**
     * "3" with 25 items gives "4", while "25" gives null, meaning the last number was reached. A
     * non-numeric string throws.
     */
    private fun getNextNumberItem(currentItem: String, itemCount: Int) = currentItem.toInt().let { if (it < itemCount) (it + 1).toString() else null }

    /**
     * Resets the timer, the counters and the expected number, rebuilds the grid and starts timing
     * 1.5 s later. startTime is set just after timer() has started the Timer.
     */
    private fun refresh() {
        timer?.cancel()
        timer?.purge()
        isRunning = false
        showLoading()
        minute = 0
        seconds = 0.toFloat()
        time = 0.toFloat()
        nextItemValue = "1"
        // Finger-eyes mode has no required order, so a dash is shown instead of the first number.
        if (!isFingerEyes) tvNext.text = String.format(getString(R.string.next_digit_s), 1)
        else tvNext.text = String.format(getString(R.string.next_digit_s), "-")
        generateTable()
        Handler().postDelayed({
            // A screen left in the meantime starts no timer.
            if (isFinishing) return@postDelayed
            hideLoading()
            timer()
            startTime = SystemClock.uptimeMillis()
        }, 1500)
    }

    private fun endAsPlainTraining() {
        startActivity(Intent(this, ShulteResultsActivity::class.java))
        finish()
    }

    /**
     * The score comes from ShultScoreCalculator. The results screen is opened with request code
     * 209, and its answer is handled in onActivityResult.
     */
    private fun endAsModuleTraining() {
        timer?.cancel()
        Log.d("Shult", "End, time :: $time")
        val score = ShultScoreCalculator.getScore(time)
        val intent = Intent(this, ShulteResultsActivity::class.java).apply {
            putExtra("MODE_ONLY_EYES", isFingerEyes)
            putExtra("IS_MODULE_TRAINING", true)
            putExtra("TRAINING_SCORE", score)
        }
        startActivityForResult(intent, 209)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 210 from the results screen means the next training should start. The
        // elapsed time and that flag go back to this screen's caller.
        if (requestCode == 209) {
            val nextTraining = resultCode == 210
            val resultIntent = Intent().apply {
                putExtra("TRAINING_RESULT_AS_FLOAT", time)
                putExtra("START_NEXT_TRAINING", nextTraining)
            }
            setResult(MODULE_TRAINING_RESULT, resultIntent)
            finish()
        }
    }

    /**
     * The settings action sets isSettings, so the next onResume reloads the options and starts a
     * new run.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> showInfoDialog(getString(R.string.shulte_table_description)).show()
            R.id.action_refresh -> refresh()
            R.id.action_settings -> {
                isSettings = true
                startActivity(Intent(this, ShulteSettingsActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // During module training, hides the third menu item by its position.
        if (isModuleTraining) menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Stores the new time as the best score and shows it as minutes and tenths of a second.
     */
    private fun saveBestResult() {
        prefs?.bestScore = time
        tvBest.text = String.format(getString(R.string.best_s), "${(prefs?.bestScore!! / 60).toInt()}:${String.format("%.1f", prefs?.bestScore!! % 60)}")
    }

    /**
     * Shows the elapsed time with one decimal. The dialog is not cancelable, so it closes only
     * through restart or exit.
     */
    private fun showDialogFingerEyes(): AlertDialog {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_finger_eyes, null)
        val tvRecord = view.findViewById<TextView>(R.id.tvRecord)
        val tvYourResult = view.findViewById<TextView>(R.id.tvYourResult)
        val restart = view.findViewById<LinearLayout>(R.id.llRestart)
        val exit = view.findViewById<LinearLayout>(R.id.llExit)

        val dialog = AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create()

        tvYourResult.text = String.format(getString(R.string.your_result), String.format("%.1f", time))

        restart.setOnClickListener {
            refresh()
            dialog.dismiss()
        }

        exit.setOnClickListener {
            dialog.dismiss()
            // In module training, end skips saving for finger-eyes runs and goes to endTraining,
            // which returns to the caller through the results screen.
            if (isModuleTraining) end()
            else finish()
        }
        return dialog
    }

    override fun initPresenter() {
    }
}
