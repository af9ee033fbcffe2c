/*
 * Runs the no-vowels training. When true-sight mode is off, each page's text is filtered so that
 * Latin and Cyrillic vowels are dropped at random before display. The drop rate is a percentage
 * worked out from a stored index as (index + 2) * 10. It is read from preferences on each pass and
 * also from the settings screen's result.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.noVowels

import android.content.Intent
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView
import java.util.Random

class NoVowelsReadingActivity : BaseReadingTrainingActivity() {
  override val trainingId = 1
  override val maxTrainingHours = 20
  override val infoStringId = R.string.no_vowels_description
  override val titleStringId = R.string.no_vowels_toolbar_label
  override val showReadingModesBtn = true
  override val showTrueSightModesBtn = true
  override val textModification: (ReadingBook) -> Unit = { if (!isTrueSightModeEnabled) getRidOfVowels(it) }

  private var vowelsDeliverance = 30

  override fun initListView() {
    findViewById<ReadingRecyclerView>(R.id.reading_list_View).setAutoReadingMaxSpeed(3000)
    super.initListView()
  }

  // Randomly drops vowels from every page, with a chance set by vowelsDeliverance percent.
  private fun getRidOfVowels(readingBook: ReadingBook) {
    // The default index 3 gives (3 + 2) * 10 = 50.
    vowelsDeliverance =
        (((prefs?.vowelsDeliverance ?: 3) + 2).times(10))
    readingBook.pages.forEach { page ->
      page.rawText = StringBuilder().apply {
        page.rawText
            .forEach { c ->
              when (c.lowercaseChar()) {
                'a', 'e', 'i', 'o', 'u',
                'а', 'е', 'и', 'о', 'у', 'ы', 'э', 'ю', 'я', 'ё' ->
                  if ((0..100).random() > vowelsDeliverance) append(c)
                else -> append(c)
              }
            }
      }.toString()
    }
  }

  /**
   * nextInt excludes its bound, so this yields start up to endInclusive - 1; (0..100) gives 0..99.
   */
  fun ClosedRange<Int>.random() =
      Random().nextInt(endInclusive - start) + start

  override fun onMenuSettingsClick() {
    startActivityForResult(
      Intent(this, NoVowelsSettingsActivity::class.java),
      ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS
    )
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    data?.let {
      if (data.hasExtra("vowels_deliverance")) {
        vowelsDeliverance =
            (((data.getIntExtra("vowels_deliverance", 3)) + 2).times(10))
        // The view is refreshed here only when no font_size extra came back as well.
        if (!data.hasExtra("font_size"))
          updateView()
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }
}
