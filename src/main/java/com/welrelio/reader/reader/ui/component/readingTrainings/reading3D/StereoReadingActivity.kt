/*
 * Shows a reading training in which each chunk of text is drawn twice, in a left and a right text
 * block side by side over matching backgrounds, reusing the sight-field reading screen. onCreate
 * reshapes the inherited layout and then applies text colours, backgrounds and inner padding from
 * prefs. The settings screen sends back extras, and onActivityResult reruns only the routines
 * those extras affect. updateView sets the font and, once layout is done, stores in maxLinesCount
 * how many lines fit; canAddMoreWords checks new words against it. Pausing and centre taps show or
 * hide the state container.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.reading3D

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.readingTrainings.sightField.SightFieldReadingActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity

class StereoReadingActivity : SightFieldReadingActivity() {

    override val trainingId = 8
    override val infoStringId = R.string.description_3d_reading
    override val titleStringId = R.string.stereo_reading_toolbar_label
    /**
     * Stays 1 until the measurement posted from updateView runs, so until then canAddMoreWords
     * accepts a word only while the right block has no lines.
     */
    private var maxLinesCount = 1

    /**
     * Each of these getters calls findViewById on every read; none of them stores the view.
     */
    private val words_count_container: LinearLayout
        get() = findViewById(R.id.words_count_container)
    private val words_block_delimiter: View
        get() = findViewById(R.id.words_block_delimiter)
    private val words_left_block_tv: TextView
        get() = findViewById(R.id.words_left_block_tv)
    private val words_right_block_tv: TextView
        get() = findViewById(R.id.words_right_block_tv)
    private val reading_state_container: RelativeLayout
        get() = findViewById(R.id.reading_state_container)
    private val left_background: View
        get() = findViewById(R.id.left_background)
    private val right_background: View
        get() = findViewById(R.id.right_background)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        words_count_container.visibility = View.GONE
        words_block_delimiter.visibility = View.VISIBLE
        words_right_block_tv.visibility = View.VISIBLE
        words_left_block_tv.background = null
        words_left_block_tv.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        words_right_block_tv.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        displayBackground()
        setupBlocksPadding()
    }

    private fun setupBlocksPadding() {
        // The setting is multiplied by 10 before it is passed to setPadding, which takes pixels,
        // so a setting of 3 adds 30 px. A null prefs adds nothing.
        val padding = prefs?.stereoBlocksPadding?.times(10) ?: 0

        val paddingLeft = words_left_block_tv.paddingLeft
        val paddingTop = words_left_block_tv.paddingTop
        val paddingBottom = words_left_block_tv.paddingBottom

        // The extra padding goes on the inner edges only, so the gap between the two blocks grows
        // by twice the value. The base values come from the left block's left, top and bottom
        // padding, which this method never changes, so calling it again does not stack the
        // padding.
        words_left_block_tv.setPadding(
            paddingLeft,
            paddingTop,
            paddingLeft + padding,
            paddingBottom
        )
        words_right_block_tv.setPadding(
            paddingLeft + padding,
            paddingTop,
            paddingLeft,
            paddingBottom
        )
    }

    private fun displayBackground() {
        val textColor = prefs?.stereoTextColorId
        val backgroundId = prefs?.stereoBackground

        var textColorRes = ContextCompat.getColor(this, R.color.colorBlack)
        var shadowColorRes = ContextCompat.getColor(this, R.color.colorSemiBlack)

        // Value 0 gives black text with a semi-black shadow and value 1 gives white text with a
        // black shadow. Any other value, including null, keeps the black defaults set above.
        when (textColor) {
            0 -> {
                textColorRes = ContextCompat.getColor(this, R.color.colorBlack)
                shadowColorRes = ContextCompat.getColor(this, R.color.colorSemiBlack)
            }
            1 -> {
                textColorRes = ContextCompat.getColor(this, R.color.white)
                shadowColorRes = ContextCompat.getColor(this, R.color.colorBlack)
            }
        }

        // Values 1 to 9 pick one drawable, which is shared by both halves. Any other value,
        // including null, paints both halves one flat colour, sets the text colours and returns
        // before reaching the drawable assignment below.
        val drawable = when (backgroundId) {
            1 -> ContextCompat.getDrawable(this, R.drawable.ic_stereo_background_1)
            2 -> ContextCompat.getDrawable(this, R.drawable.ic_stereo_background_2)
            3 -> ContextCompat.getDrawable(this, R.drawable.ic_stereo_background_3)
            4 -> ContextCompat.getDrawable(this, R.drawable.ic_stereo_background_4)
            5 -> ContextCompat.getDrawable(this, R.drawable.ic_stereo_background_5)
            6 -> ContextCompat.getDrawable(this, R.drawable.ic_stereo_background_6)
            7 -> ContextCompat.getDrawable(this, R.drawable.ic_stereo_background_7)
            8 -> ContextCompat.getDrawable(this, R.drawable.ic_stereo_background_8)
            9 -> ContextCompat.getDrawable(this, R.drawable.ic_stereo_background_9)
            else -> {
                left_background.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAlmostWhite))
                right_background.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAlmostWhite))

                setTextColorAndShadow(textColorRes, shadowColorRes)
                return
            }
        }

        setTextColorAndShadow(textColorRes, shadowColorRes)
        left_background.background = drawable
        right_background.background = drawable
    }

    private fun setTextColorAndShadow(textColorRes: Int, shadowColorRes: Int) {
        words_left_block_tv.setTextColor(textColorRes)
        words_right_block_tv.setTextColor(textColorRes)
        // Both blocks get the same shadow, with a radius of 6 and an offset of 2 px right and 2 px
        // down.
        words_left_block_tv.setShadowLayer(6f, 2f, 2f, shadowColorRes)
        words_right_block_tv.setShadowLayer(6f, 2f, 2f, shadowColorRes)
    }

    override fun pauseDisplayWords() {
        super.pauseDisplayWords()

        reading_state_container.visibility = View.VISIBLE
    }

    override fun updateView() {
        super.updateView()

        words_right_block_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize())
        // Number of lines that fit into the text block together with the state container
        words_left_block_tv.post {
            // Line height is the paint's recommended line spacing times the line-spacing
            // multiplier, rounded up. The usable height, the block plus the state container, is
            // divided by it with integer division. For example, (600 + 120) / 40 = 18 lines.
            // Posting waits for layout so both heights are measured.
            maxLinesCount =
                Math.ceil(
                    (words_left_block_tv.paint.getFontMetrics(null) * words_left_block_tv.lineSpacingMultiplier)
                        .toDouble()
                )
                    .toInt()
                    .let {
                        (words_left_block_tv.height + reading_state_container.height) / it
                    }
        }
    }

    override fun getFontSize(): Float {
        val stereoFontSize = prefs?.stereoFontSize ?: -1f
        // Unset (-1) falls back to 18. Otherwise the setting is the index in the list "12".."46"
        // (steps of 2sp), e.g. 4 gives 20 × 1.4 = 28 sp.
        val fontSize = if (stereoFontSize != -1f) 12 + 2 * stereoFontSize else 18f
        return fontSize * 1.4f
    }

    override fun displayWordsInBlock(words: String) {
        super.displayWordsInBlock(words)

        // Mirrors the chunk into the right block so both halves show the same words.
        words_right_block_tv.text = words
    }

    override fun onCenterTap() {
        super.onCenterTap()

        // Checked after super has handled the tap, so the container is hidden while reading runs
        // and shown otherwise.
        if (isInProgress) {
            reading_state_container.visibility = View.GONE
        } else {
            reading_state_container.visibility = View.VISIBLE
        }
    }

    override fun canAddMoreWords(word: String): Boolean {
        // The candidate word is written into both blocks before lineCount is read. The blocks
        // therefore keep the appended text whatever the result.
        val textForMeasuring = "${words_right_block_tv.text}${word}"
        words_right_block_tv.text = textForMeasuring
        words_left_block_tv.text = textForMeasuring

        return words_right_block_tv.lineCount < maxLinesCount
    }

    override fun onMenuSettingsClick() {
        val intent = Intent(this, StereoSettingsActivity::class.java)
        // Results from the stereo settings screen come back under the shared reading-settings
        // request key.
        startActivityForResult(intent, ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The colour and background extras both rerun displayBackground, so it runs twice when
        // both are present. The font-size extra reruns updateView, which also recomputes
        // maxLinesCount. super is called last.
        if (data?.hasExtra("stereo_text_color") == true) {
            displayBackground()
        }

        if (data?.hasExtra("stereo_background") == true) {
            displayBackground()
        }

        if (data?.hasExtra("stereo_blocks_padding") == true) {
            setupBlocksPadding()
        }

        if (data?.hasExtra("stereo_font_size") == true) {
            updateView()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

}
