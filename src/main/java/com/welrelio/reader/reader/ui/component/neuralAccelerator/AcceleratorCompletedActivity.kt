/*
 * Shows the end-of-training screen for the neural accelerator with the time spent, and reports
 * back to the starting activity how it was left. The result is set to exit in onCreate. Only the
 * refresh toolbar action replaces that code before finishing, so both the exit button and back
 * return the exit code.
 */
package com.welrelio.reader.reader.ui.component.neuralAccelerator

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity

class AcceleratorCompletedActivity : BaseActivity() {
    override val showInterstitialAd: Boolean
        get() = false

    override val showBannerAd: Boolean
        get() = false

    companion object {
        /**
         * Result codes returned to the starting activity. REQUEST_CODE is not read anywhere inside
         * this class.
         */
        const val REQUEST_CODE = 350
        const val RESULT_CODE_EXIT = 249
        const val RESULT_CODE_REFRESH = 250

        const val KEY_TIME_SPENT = "time_spent"
    }

    private var titleStringId = R.string.neural_accelerator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        // Falls back to 10 when the extra is missing or the intent is null.
        var timeSpent = intent?.getIntExtra(KEY_TIME_SPENT, 10) ?: 10
        // The minute count gets ':00' appended, so a time of 7 is shown as '7:00'.
        findViewById<TextView>(R.id.training_duration_tv).text = getString(R.string.reading_training_duration_minutes_s).format("$timeSpent:00")
        // Set here so that any way of leaving the screen reports exit unless the refresh action
        // overrides it.
        setResult(RESULT_CODE_EXIT)
        setTitle(getString(titleStringId))
        findViewById<Button>(R.id.btnExit).setOnClickListener {
            finish()
        }
    }

    override fun initPresenter() {
    }

    override fun initListeners() {
    }

    override fun initTypeface() {
    }

    override fun getLayoutId(): Int = R.layout.activity_training_completed


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                // Replaces the exit result set in onCreate, which lets the caller tell a refresh
                // from a plain exit.
                setResult(RESULT_CODE_REFRESH)
                finish()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.run {
            // Items are hidden by position rather than by id, so the order of the inflated menu
            // decides which actions disappear.
            getItem(1)?.isVisible = false
            getItem(2)?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

}
