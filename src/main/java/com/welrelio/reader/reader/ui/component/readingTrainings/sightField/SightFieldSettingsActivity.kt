/*
 * Reuses the reading settings screen and shows an extra button that picks how many words a
 * sight-field block holds.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.sightField

import android.view.View
import android.widget.LinearLayout
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity

class SightFieldSettingsActivity : ReadingSettingsActivity() {
    private val words_in_block_btn: LinearLayout
        get() = findViewById(R.id.words_in_block_btn)

    override fun getLayoutId(): Int {
        return R.layout.activity_reading_settings
    }

    override fun initListeners() {
        super.initListeners()
        words_in_block_btn.visibility = View.VISIBLE
        words_in_block_btn.setOnClickListener {
            val wordsList = ArrayList<String>()
            for (i in 1..40) {
                wordsList.add(i.toString())
            }

            val wordsListArray = wordsList.toTypedArray()

            // The dialog lists 1 to 40, and the chosen position, 0 to 39, is saved as block size
            // minus one, the form the reading screen adds one back to.
            showSingleDialog(wordsListArray, prefs?.wordsInBlock ?: 0, getString(R.string.dialog_words_in_block_label), "words_in_block") { position ->
                prefs?.wordsInBlock = position
            }
        }
    }
}
