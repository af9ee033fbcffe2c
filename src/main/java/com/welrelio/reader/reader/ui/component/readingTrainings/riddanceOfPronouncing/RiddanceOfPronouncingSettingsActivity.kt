/*
 * Settings screen for this training that reuses the base reading settings layout and listeners and
 * adds a visible beat volume row. Tapping that row opens a single-choice dialog, and the chosen
 * index is stored in prefs.beatVolume.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.riddanceOfPronouncing

import android.view.View
import android.widget.LinearLayout
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity

class RiddanceOfPronouncingSettingsActivity : ReadingSettingsActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_reading_settings
    }

    override fun initListeners() {
        super.initListeners()
        findViewById<LinearLayout>(R.id.beat_volume_btn).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.beat_volume_btn).setOnClickListener {
            // Index i stands for (i + 2) × 10 percent, so index 3 is 50%, which is also the
            // preselected choice when prefs is null.
            showSingleDialog(
                arrayOf("20%","30%","40%","50%","60%","70%","80%","90%","100%"),
                prefs?.beatVolume ?: 3,
                getString(R.string.dialog_beat_volume_label),
                "beat_volume"
            ) {
                prefs?.beatVolume = it
            }
        }
    }

}
