/*
 * Shows the end screen of a reading training. It reads the toolbar title, the info text and the
 * time spent from intent extras, falling back to defaults, and fills the layout. The exit button
 * only closes the screen, while the refresh action closes it with RESULT_REFRESH for the activity
 * that started it.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.base

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity

class ReadingTrainingCompletedActivity : BaseActivity() {
    /**
     * Ads are switched off on this screen.
     */
    override val showInterstitialAd: Boolean
        get() = false
    override val showBannerAd: Boolean
        get() = false

    private var infoStringId = R.string.remember_number_description
    private var titleStringId = R.string.no_vowels_toolbar_label

    override fun getLayoutId() = R.layout.activity_training_completed
    override fun initPresenter() {

    }

    override fun initListeners() {

    }

    override fun initTypeface() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setUpIconVisibility(true)

        // A missing extra keeps the default set in the field initializers.
        titleStringId = intent?.getIntExtra(KEY_TITLE_STRING_ID, titleStringId) ?: titleStringId
        infoStringId = intent?.getIntExtra(KEY_INFO_STRING_ID, infoStringId) ?: infoStringId

        val time = intent?.getIntExtra(KEY_TIME_SPENT, 20) ?: 20

        // The time gets ":00" appended, so an extra of 5 shows "5:00" and no extra shows "20:00".
        findViewById<TextView>(R.id.training_duration_tv).text = String.format(getString(R.string.reading_training_duration_hours_s), time.toString() + ":00")
        title = getString(titleStringId)

        findViewById<Button>(R.id.btnExit).setOnClickListener {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The dialog shows the info text chosen in onCreate.
            R.id.action_info -> showInfoDialog(getString(infoStringId)).show()
            R.id.action_refresh -> {
                setResult(BaseReadingTrainingActivity.RESULT_REFRESH)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides the entry at index 2, the third menu item.
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

    companion object {
        const val KEY_TITLE_STRING_ID = "title_string_id"
        const val KEY_INFO_STRING_ID = "info_string_id"
        const val KEY_TIME_SPENT = "time_spent"
    }
}
