/*
 * Sets up the fast-reading training on the shared training base, with fixed id, hour limit,
 * strings, hidden mode buttons and unchanged text. Settings open the common reading settings
 * screen. The menu shows only its first item, and only in neural training.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.fastReading

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook

class FastReadingActivity : BaseReadingTrainingActivity() {
  override val trainingId = 9
  override val maxTrainingHours = 20
  override val infoStringId = R.string.neural_description
  override val titleStringId = R.string.reading_mode_fast_label
  override val showReadingModesBtn = false
  override val showTrueSightModesBtn = false
  override val textModification: (ReadingBook) -> Unit = {}


  override fun onMenuSettingsClick() {
    startActivityForResult(
      Intent(this, ReadingSettingsActivity::class.java),
      ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so the mode is already in place while the base setup runs.
    currentMode = READING_MODE_FAST
    super.onCreate(savedInstanceState)
  }

  override fun updateView() {
    super.updateView()
    // In neural or module training, each view refresh is followed by the same action as a centre
    // tap.
    if (isNeuralTraining || isModuleTraining)
      onCenterTap()
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menu?.clear()
    menuInflater.inflate(R.menu.reading_trainings_menu, menu)
    menu?.getItem(0)?.isVisible = isNeuralTraining
    menu?.getItem(1)?.isVisible = false
    // Stored so the menu can be reached after it has been inflated.
    this.menu = menu
    return true
  }
}
