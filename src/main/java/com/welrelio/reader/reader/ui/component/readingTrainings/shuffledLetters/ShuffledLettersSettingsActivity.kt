/*
 * Reuses the reading settings screen and adds a difficulty choice for the shuffled-letters
 * training, stored in prefs.shuffledLettersDifficulty.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.shuffledLetters

import android.view.View
import android.widget.LinearLayout

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity

class ShuffledLettersSettingsActivity : ReadingSettingsActivity() {

    override fun getLayoutId() = R.layout.activity_reading_settings

    override fun initListeners() {
        super.initListeners()

        findViewById<LinearLayout>(R.id.shuffled_letters_difficulty_btn).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.shuffled_letters_difficulty_btn).setOnClickListener {
            val modesArray = resources.getStringArray(R.array.shuffled_letters_modes)
            // Preselects the stored choice, or 0 when prefs is null. Position 0 is the easy mode
            // in ShuffledLettersReadingActivity, and the key matches the extra that activity
            // checks in its result.
            showSingleDialog(
                    modesArray,
                    prefs?.shuffledLettersDifficulty ?: 0,
                    getString(R.string.dialog_shuffled_letters_difficulty_label),
                    "shuffled_letters_difficulty") { position: Int ->
                prefs?.shuffledLettersDifficulty = position
            }
        }
    }
}
