/*
 * Sets up the mirrored-words training. When true-sight mode is off, both the page splitter and the
 * list adapter switch to mirrored handling, and the text itself is left unchanged. Both choices
 * read isTrueSightModeEnabled, so they agree as long as that flag holds between page splitting and
 * list setup. Settings open the common reading settings screen.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.mirroredWords

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity
import com.welrelio.reader.reader.ui.reading.reading.adapters.ReadingAdapter
import com.welrelio.reader.reader.ui.reading.reading.helpers.PageSplitter
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView

class MirroredWordsReadingActivity : BaseReadingTrainingActivity() {
  override val trainingId = 4
  override val maxTrainingHours = 20
  override val infoStringId = R.string.mirrored_words_description
  override val titleStringId = R.string.mirrored_words_toolbar_label
  override val showReadingModesBtn = true
  override val showTrueSightModesBtn = true
  override val textModification: (ReadingBook) -> Unit = {}

  /**
   * The second argument is true only when true-sight mode is off, the same case that selects the
   * mirrored item type.
   */
  override fun getPageSplitter() =
      PageSplitter(findViewById<TextView>(R.id.imitation_page_tv), !isTrueSightModeEnabled)

  override fun initListView() {
    findViewById<ReadingRecyclerView>(R.id.reading_list_View).setAutoReadingMaxSpeed(3000)
    // The item type is set before super.initListView, so the list is built with it already on the
    // adapter.
    when (isTrueSightModeEnabled) {
      false -> adapter.itemViewType = ReadingAdapter.TYPE_MIRRORED
      else -> adapter.itemViewType = ReadingAdapter.TYPE_DEFAULT
    }
    super.initListView()
  }

  override fun onMenuSettingsClick() {
    startActivityForResult(
      Intent(this, ReadingSettingsActivity::class.java),
      ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }
}
