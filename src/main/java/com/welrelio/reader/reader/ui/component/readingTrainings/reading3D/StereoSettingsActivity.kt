/*
 * Settings screen for stereo reading that reuses the parent activity's flow but supplies its own
 * layout and click handlers. Each button opens a single-choice dialog through showSingleDialog.
 * The dialog gets the option labels, a preselected entry read from prefs, a title and a key
 * string. Its callback writes the chosen value back to the matching prefs field.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.reading3D

import android.widget.LinearLayout
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity

class StereoSettingsActivity : ReadingSettingsActivity() {

    /**
     * Supplies the layout holding every button id looked up in initListeners.
     */
    override fun getLayoutId(): Int = R.layout.activity_stereo_reading_settings

    /**
     * Prefs is read through safe calls, so when it is null each dialog still opens with a fallback
     * preselection and the chosen value is silently dropped.
     */
    override fun initListeners() {
        // Offers 18 sizes from 12 to 46 in steps of 2; the preselection is the stored float
        // truncated to Int, or 3 without prefs, and the chosen value is saved back as a Float.
        findViewById<LinearLayout>(R.id.reading_stereo_font_size_btn).setOnClickListener {
            showSingleDialog(
                arrayOf(
                    "12", "14", "16", "18", "20", "22", "24", "26", "28",
                    "30", "32", "34", "36", "38", "40", "42", "44", "46"
                ),
                prefs?.stereoFontSize?.toInt() ?: 3,
                getString(R.string.dialog_font_size_chooser_title),
                "stereo_font_size"
            ) { value -> prefs?.stereoFontSize = value.toFloat() }
        }

        // Offers the counts 1 to 40, built from a range rather than a literal array.
        findViewById<LinearLayout>(R.id.words_in_stereo_block_btn).setOnClickListener {
            showSingleDialog(
                (1..40).map { it.toString() }.toTypedArray(),
                prefs?.wordsInBlock ?: 0,
                getString(R.string.dialog_words_in_block_label),
                "words_in_block"
            ) { value -> prefs?.wordsInBlock = value }
        }

        // Option labels come from a string-array resource, so their number is set by resources,
        // not code.
        findViewById<LinearLayout>(R.id.reading_background_btn).setOnClickListener {
            showSingleDialog(
                resources.getStringArray(R.array.stereo_backgrounds_list),
                prefs?.stereoBackground ?: 0,
                getString(R.string.dialog_reading_background_label),
                "stereo_background"
            ) { value ->
                prefs?.stereoBackground = value
            }
        }

        findViewById<LinearLayout>(R.id.text_color_btn).setOnClickListener {
            showSingleDialog(
                resources.getStringArray(R.array.stereo_text_color_settings_list),
                prefs?.stereoTextColorId ?: 0,
                getString(R.string.dialog_text_color_label),
                "stereo_text_color"
            ) { value -> prefs?.stereoTextColorId = value }
        }

        // Offers padding values 1 to 10, falling back to 0 without prefs.
        findViewById<LinearLayout>(R.id.blocks_padding_btn).setOnClickListener {
            showSingleDialog(
                (1..10).map { it.toString() }.toTypedArray(),
                prefs?.stereoBlocksPadding ?: 0,
                getString(R.string.dialog_blocks_padding_label),
                "stereo_blocks_padding"
            ) { value -> prefs?.stereoBlocksPadding = value }
        }
    }
}
