/*
 * Summary screen shown at the end of a green-dot training run. onCreate reads the intent. If an
 * "IS_MODULE_TRAINING" extra is present, it reveals the continue button and the score block. A
 * "TRAINING_DURATION_IN_MINUTES" extra sets the shown duration; without it, showDuration maps the
 * index saved by DotSettingsActivity to minutes. The menu depends on the flag set in onCreate:
 * module runs get an empty menu, while other runs can restart the training, read its description
 * or jump to settings. The continue button finishes the screen with result code 210 for the
 * caller.
 */
package com.welrelio.reader.reader.ui.component.greenDotActivity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.util.Prefs

import kotterknife.bindView

class FinishScreenActivity : BaseActivity() {

    override var showInterstitialAd: Boolean = false
    override var showBannerAd: Boolean = false

    private val tvDuration: TextView by bindView(R.id.tvDuration)
    /**
     * -1 means no duration extra was passed, so onCreate falls back to the stored preference.
     */
    private var durationInMinutes  = -1
    private var isModuleTraining = false

    override fun getLayoutId(): Int = R.layout.activity_finish_screen

    override fun initTypeface() {
    }

    override fun initPresenter() {
    }

    override fun initListeners() {
        findViewById<Button>(R.id.btnContinue).setOnClickListener {
            setResult(210)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // hasExtra checks only that the extra is present, so an extra with the value false still
        // marks a module run.
        isModuleTraining = intent?.hasExtra("IS_MODULE_TRAINING") ?: false
        durationInMinutes = intent?.getIntExtra("TRAINING_DURATION_IN_MINUTES", -1) ?: -1

        if(isModuleTraining) {
            findViewById<Button>(R.id.btnContinue).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.course_score_container).visibility = View.VISIBLE
            // If the score extra is missing, the screen shows 0.
            findViewById<TextView>(R.id.tv_score).text = intent.getIntExtra("TRAINING_SCORE", 0).toString()
        }

        setUpIconVisibility(true)
        title = getString(R.string.green_dot)

        if (durationInMinutes != -1) {
            tvDuration.text = String.format(getString(R.string.reading_training_duration_minutes_s), durationInMinutes.toString())
        } else {
            showDuration(Prefs.getInstance(this).greenTimeItem)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                Intent().apply {
                    action = "finish_green_dot_activity"
                    sendBroadcast(this)
                }

                startActivity(Intent(this, GreenDotActivity::class.java))
                finish()
            }
            R.id.action_info -> {
                showInfoDialog(getString(R.string.green_dot_description)).show()
            }
            R.id.action_settings -> {
                // startActivities puts DotSettingsActivity on top of a new GreenDotActivity.
                // Pressing Back in settings therefore lands on the training screen, not on this
                // finished one.
                startActivities(arrayOf(Intent(this, GreenDotActivity::class.java), Intent(this, DotSettingsActivity::class.java)))
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val created = super.onCreateOptionsMenu(menu)
        // Module runs drop every menu item. Other runs hide the third item, as DotSettingsActivity
        // does.
        if(isModuleTraining) {
            menu?.clear()
        } else
            if (menu != null && menu.size() > 0) {
                menu.getItem(2)?.setVisible(false)
            }

        return created
    }

    /**
     * Maps the stored index 0 to 4 onto 10, 15, 20, 30 or 60 minutes, so index 3 shows "30". Any
     * other index leaves tvDuration as the layout set it.
     */
    private fun showDuration(item: Int) {
        when {
            item == 0 -> {
                tvDuration.text = String.format(getString(R.string.reading_training_duration_minutes_s), "10")
            }
            item == 1 -> {
                tvDuration.text = String.format(getString(R.string.reading_training_duration_minutes_s), "15")
            }
            item == 2 -> {
                tvDuration.text = String.format(getString(R.string.reading_training_duration_minutes_s), "20")
            }
            item == 3 -> {
                tvDuration.text = String.format(getString(R.string.reading_training_duration_minutes_s), "30")
            }
            item == 4 -> {
                tvDuration.text = String.format(getString(R.string.reading_training_duration_minutes_s), "60")
            }
        }
    }

}
