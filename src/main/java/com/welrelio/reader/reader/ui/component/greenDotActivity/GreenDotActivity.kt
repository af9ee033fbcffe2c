/*
 * Runs a timed green-dot exercise. A one-second timer raises progressCount and pushes it to a ring
 * progress bar, and the bar's completion callback opens FinishScreenActivity. onResume either
 * starts the timer or, after a pause outside module training, shows a pause dialog whose buttons
 * restart, continue or open settings. setProg takes the bar's max from the saved duration choice
 * or from the intent. In module training, progress is saved to prefs on every tick so a session
 * can resume, and the finish screen's reply goes back to the caller as MODULE_TRAINING_RESULT.
 */
package com.welrelio.reader.reader.ui.component.greenDotActivity

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.course.util.scores.GreenDotScoreCalculator
import com.welrelio.reader.reader.util.Fonts
import com.welrelio.reader.reader.util.Prefs
import com.welrelio.reader.reader.views.GreenDotTextView
import io.netopen.hotbitmapgg.library.view.RingProgressBar
import java.util.Timer
import java.util.TimerTask
import kotterknife.bindView

class GreenDotActivity : BaseActivity() {

    override val showBannerAd = false
    override val showInterstitialAd = false

    private val tvText: GreenDotTextView by bindView(R.id.tvText)

    internal val ringProgressBar: RingProgressBar by bindView(R.id.ringProgressBar)

    private var timer: Timer? = null
    private var dialog: AlertDialog? = null

    /**
     * Last duration choice read from Prefs; onResume compares it with the stored value so a
     * changed setting resets progress.
     */
    private var greenTimeItem: Int = 0
    /**
     * -1 means no duration came with the intent, and setProg then falls back to the greenTimeItem
     * mapping.
     */
    private var trainingDurationInMinutes = -1

    /**
     * Seconds elapsed; incremented on the Timer thread and read on the UI thread.
     */
    var progressCount: Int = 0
    var isPause = false
    var isModuleTraining = false


    override fun getLayoutId(): Int
        = R.layout.activity_green_dot

    override fun initTypeface() {
        tvText.typeface = Fonts.Roboto.regular(this)
    }

    override fun initListeners() {
        ringProgressBar.setOnProgressListener {
        }
    }

    override fun initPresenter() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        title = getString(R.string.green_dot)
        // Cancelled is the default result; only onActivityResult replaces it.
        setResult(RESULT_CANCELED)

        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        if(intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
            // Uses 5 minutes when the module flag is present but the duration extra is missing.
            trainingDurationInMinutes = intent.getIntExtra(TRAINING_DURATION_IN_MINUTES, 5)
        }

        // The receiver is unregistered in onDestroy, so every created instance registers exactly
        // once.
        registerReceiver(finishReceiver, IntentFilter("finish_green_dot_activity"))

        // The bar calls progressToComplete when progress reaches its max, for example after 600
        // ticks with duration choice 0.
        ringProgressBar.setOnProgressListener(object : RingProgressBar.OnProgressListener {
            override fun progressToComplete() {
                if(isModuleTraining) {
                    endAsModuleTraining()
                }
                else {
                    end()
                }
            }
        })
    }

    private fun end() {
        val intent = Intent(this, FinishScreenActivity::class.java)
        intent.putExtra(TRAINING_DURATION_IN_MINUTES, trainingDurationInMinutes)
        startActivity(intent)
        finish()
    }
    private fun endAsModuleTraining() {
        // Clears the saved progress so the next module session starts from zero instead of
        // resuming.
        prefs!!.saveCourseGreenDotProgress(0)
        val score = GreenDotScoreCalculator.getScore(trainingDurationInMinutes)
        val intent = Intent(this, FinishScreenActivity::class.java)
        intent.putExtra(TRAINING_DURATION_IN_MINUTES, trainingDurationInMinutes)
        intent.putExtra("IS_MODULE_TRAINING", true)
        intent.putExtra("TRAINING_SCORE", score)
        // 209: request code of the finish screen
        startActivityForResult(intent, 209)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only the finish screen started by endAsModuleTraining.
        if(requestCode == 209) {
            // 210: the finish screen asks to start the next training
            val startNextTraining = resultCode == 210
            val intent = Intent()
            // Reports the duration in minutes, not the computed score.
            intent.putExtra("TRAINING_RESULT_AS_INT", trainingDurationInMinutes)
            intent.putExtra("START_NEXT_TRAINING", startNextTraining)
            setResult(MODULE_TRAINING_RESULT, intent)
            finish()
        }
    }

    /**
     * The max is in timer ticks of one second each. Module training takes its max from the intent
     * duration, ignores greenTimeItem and resumes from the saved progress.
     */
    private fun setProg(greenTimeItem: Int) {
        // With a duration of 5 the max is 300 ticks, and progress resumes from the saved count. A
        // duration of -1 falls through to the mapping below, and values outside 0..4 leave the max
        // unchanged.
        if(isModuleTraining) {
            if(trainingDurationInMinutes != -1) {
                ringProgressBar.setMax(trainingDurationInMinutes * 60)
                progressCount = prefs?.getCourseGreenDotProgress() ?: 0
                return
            }
        }
        when (greenTimeItem) {
            0 -> ringProgressBar.setMax(600)
            1 -> ringProgressBar.setMax(900)
            2 -> ringProgressBar.setMax(1200)
            3 -> ringProgressBar.setMax(1800)
            4 -> ringProgressBar.setMax(3600)
        }
    }

    /**
     * The timer is cancelled but progressCount is kept. isPause makes onResume show the pause
     * dialog instead of restarting.
     */
    override fun onPause() {
        super.onPause()
        isPause = true
        timer?.cancel()
        timer?.purge()
    }

    /**
     * Back pauses through showDialog; only the exit icon actually leaves the screen.
     */
    override fun onBackPressed() {
        val layout = LayoutInflater.from(this).inflate(R.layout.dialog_organizer, null)
        val ivExit = layout.findViewById<ImageView>(R.id.ivExit)

        showDialog(layout)

        ivExit.setOnClickListener {
            dialog?.dismiss()
            super.onBackPressed()
        }
    }

    private fun showDialog(layout: View) {
        timer?.cancel()
        timer?.purge()

        val ivHelp = layout.findViewById<ImageView>(R.id.ivHelp)
        val ivRefresh = layout.findViewById<ImageView>(R.id.ivRestart)
        val ivSettings = layout.findViewById<ImageView>(R.id.ivSettings)
        val ivContinue = layout.findViewById<ImageView>(R.id.ivContinue)
        val settingsContainer = layout.findViewById<LinearLayout>(R.id.settings_container)

        // Not cancelable, so only its buttons can close it.
        dialog = AlertDialog.Builder(this)
                .setView(layout)
                .setCancelable(false)
                .create()

        // Settings are hidden in module training because the duration comes from the intent.
        settingsContainer.visibility = if(isModuleTraining) View.GONE else View.VISIBLE

        ivHelp.setOnClickListener {
            showInfoDialog(getString(R.string.green_dot_description)).show()
        }
        ivSettings.setOnClickListener {
            startActivity(Intent(this, DotSettingsActivity::class.java))
            dialog?.dismiss()
        }
        ivRefresh.setOnClickListener {
            refresh()
            dialog?.dismiss()
        }
        ivContinue.setOnClickListener {
            isPause = false
            // A cancelled Timer cannot schedule again, so a fresh one is made. Unlike startTimer,
            // this one is not a daemon.
            timer?.cancel()
            timer = Timer()
            runTimer()
            dialog?.dismiss()
        }

        dialog?.show()
    }

    override fun onResume() {
        super.onResume()

        val layout = LayoutInflater.from(this).inflate(R.layout.dialog_organizer, null)
        val ivExit = layout.findViewById<ImageView>(R.id.ivExit)

        ivExit.setOnClickListener {
            finish()
        }
        // Module training never shows the pause dialog. It restarts the timer and resumes from the
        // progress that setProg loads.
        if (isPause && !isModuleTraining) {
            if (dialog == null || !dialog!!.isShowing) {
                showDialog(layout)
            }
        } else {
            startTimer()
        }
        // greenTimeItem starts at 0, so a stored choice of 2 on first resume resets progress,
        // restarts the timer, and setProg then sets max 1200.
        if (greenTimeItem != Prefs.getInstance(this).greenTimeItem) {
            greenTimeItem = Prefs.getInstance(this).greenTimeItem
            progressCount = 0
            timer?.cancel()
            timer?.purge()
            startTimer()
        }
        // Runs after the timer starts. The first tick comes one second later, so module progress
        // loaded here is in place before it is incremented.
        setProg(greenTimeItem)
    }

    private fun startTimer() {
        timer = Timer(true)
        runTimer()
    }

    private fun runTimer() {
        isPause = false
        // The first tick comes after one second, then one every second, on the Timer's own thread.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                progressCount++
                Log.e("scheduleAtFixedRate", "Progress: $progressCount")
                if(isModuleTraining) {
                    // Saving on every tick lets an interrupted module session resume at the same
                    // count.
                    prefs?.saveCourseGreenDotProgress(progressCount)
                }
                runOnUiThread {
                    hideLoading()

                    // The bar is updated only while resumed. Until the timer is cancelled,
                    // progressCount keeps counting either way.
                    if(lifecycle.currentState == Lifecycle.State.RESUMED) {
                        ringProgressBar.setProgress(progressCount)
                    }
                }
            }
        }, 1000, 1000)
    }

    /**
     * The loading indicator shown here is cleared by hideLoading on the first tick.
     */
    private fun refresh() {
        progressCount = 0
        if(isModuleTraining) {
            prefs?.saveCourseGreenDotProgress(0)
        }
        timer?.cancel()
        timer?.purge()
        showLoading()
        startTimer()
    }

    override fun onDestroy() {
        timer?.cancel()
        timer?.purge()
        unregisterReceiver(finishReceiver)
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == R.id.action_info -> {
                showInfoDialog(getString(R.string.green_dot_description)).show()
            }
            item.itemId == R.id.action_refresh -> {
                refresh()
            }
            item.itemId == R.id.action_settings -> {
                startActivity(Intent(this, DotSettingsActivity::class.java))
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if(isModuleTraining && menu != null) {
            // Hides the third menu item in module training; the menu must hold at least three
            // items.
            val item = menu.getItem(2)
            item?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    val finishReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "finish_green_dot_activity")
                this@GreenDotActivity.finish()
        }
    }

    companion object {
        const val TRAINING_DURATION_IN_MINUTES = "TRAINING_DURATION_IN_MINUTES"
        /**
         * Result code that lets the caller recognise a finished module training.
         */
        const val MODULE_TRAINING_RESULT = 307
    }
}
