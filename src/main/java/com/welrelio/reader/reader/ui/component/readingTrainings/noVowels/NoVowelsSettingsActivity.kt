/*
 * Reuses the reading settings screen and adds a choice of vowel drop rate for the no-vowels
 * training.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.noVowels

import android.widget.LinearLayout
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity

class NoVowelsSettingsActivity : ReadingSettingsActivity() {

  override fun getLayoutId() = R.layout.activity_reading_settings

  override fun initListeners() {
    super.initListeners()
    findViewById<LinearLayout>(R.id.reading_vowels_deliverance_btn).visibility = LinearLayout.VISIBLE
    findViewById<LinearLayout>(R.id.reading_vowels_deliverance_btn).setOnClickListener {
      val variants = arrayOf("20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%")
      // Label index i stands for (i + 2) * 10 percent, so 0 is 20% and the default 3 is 50%. The
      // index is saved to prefs, and vowels_deliverance is the extra the training checks for in
      // its result.
      showSingleDialog(
        variants,
        prefs?.vowelsDeliverance ?: 3,
        getString(R.string.dialog_vowels_deliverance_label),
        "vowels_deliverance"
      ) {
        prefs?.vowelsDeliverance = it
      }
    }
  }
}
