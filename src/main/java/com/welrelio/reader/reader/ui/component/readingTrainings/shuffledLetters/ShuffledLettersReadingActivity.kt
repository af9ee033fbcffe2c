/*
 * Scrambles the letters inside each word of every page before it is shown, unless true-sight mode
 * is on. textModification calls shuffleLetters, which reads the difficulty from prefs and rewrites
 * each page's rawText word by word through shuffle. The difficulty is picked in
 * ShuffledLettersSettingsActivity, and onActivityResult rebuilds the view when it comes back.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.shuffledLetters

import android.content.Intent
import android.util.Log

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView

class ShuffledLettersReadingActivity : BaseReadingTrainingActivity() {

    override val trainingId: Int
        get() = 3

    override val maxTrainingHours: Int
        get() = 20

    override val showReadingModesBtn: Boolean
        get() = true

    override val showTrueSightModesBtn: Boolean
        get() = true

    override val textModification: (ReadingBook) -> Unit = {
        if (!isTrueSightModeEnabled) shuffleLetters(it)
    }

    override val infoStringId: Int
        get() = R.string.shuffled_letters_description

    override val titleStringId: Int
        get() = R.string.shuffled_letters_toolbar_label

    /**
     * Refreshed from prefs at each shuffleLetters call; a null prefs or the value 0 means easy.
     */
    private var easyDifficultyEnabled = true

    override fun initListView() {
        // Set before super.initListView so the new cap is in place when the base sets up the list.
        findViewById<ReadingRecyclerView>(R.id.reading_list_View).autoReadingMaxSpeed = 3000
        super.initListView()
    }

    private fun shuffleLetters(readingBook: ReadingBook) {
        easyDifficultyEnabled = (prefs?.shuffledLettersDifficulty ?: 0) == 0

        for (page in readingBook.pages) {
            val newText = StringBuilder()

            // Each word gets a trailing space from shuffle, so words stay apart and every line
            // ends with a space before the newline. An empty piece from two spaces in a row
            // becomes a single space, which keeps the gap.
            page.rawText.split("\n").forEach { line ->
                line.split(" ").forEach { word ->
                    val newWord = shuffle(word)
                    Log.d("Shuffle", word + " ----------> " + newWord)

                    newText.append(newWord)
                }
                newText.append("\n")
            }

            page.rawText = newText.toString()
        }
    }

    private fun shuffle(input: String): String {
        val characters = ArrayList<Char>()
        val nonLetters = ArrayList<Pair<Int, Char>>()

        for ((index, letter) in input.withIndex()) {
            if (letter.isLetter()) {
                characters.add(letter)
            } else {
                nonLetters.add(Pair(index, letter))
            }
        }

        val output = StringBuilder(input.length)

        var step = 0
        while (characters.size != 0) {
            var randPicker = (Math.random() * characters.size).toInt()

            // Easy mode keeps the first letter first and leaves the last letter for the end
            if (easyDifficultyEnabled) {
                if (characters.size > 1) {
                    // The subtraction follows the multiplication, and toInt truncates toward zero,
                    // so values in (-1, 0) become 0 and the index ranges over 0 to size - 2. For
                    // "house", h goes first and e stays last.
                    randPicker = (Math.random() * characters.size - 1).toInt()
                }

                if (step == 0) randPicker = 0
            }

            output.append(characters.removeAt(randPicker))
            step++
        }

        // Indices ascend, so each insert lands at its original place once the earlier ones are in:
        // for "don't," the apostrophe goes in at 3 after d, o, n and the comma at 5.
        for ((index, letter) in nonLetters) {
            if (!letter.isLetter()) {
                output.insert(index, letter)
            }
        }
        return "$output "
    }

    override fun onMenuSettingsClick() {
        startActivityForResult(Intent(this, ShuffledLettersSettingsActivity::class.java), ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The view is rebuilt here when no font_size came back; with a font size the base handler
        // rebuilds it. The base handler is always called.
        if (data != null) {
            if (
                data.hasExtra("shuffled_letters_difficulty") &&
                !data.hasExtra("font_size")
            ) {
                updateView()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
