/*
 * Shows the reading settings screen, which currently has one font size chooser. The chooser lists
 * sizes 12 to 30. The chosen index is stored in prefs and is also returned through the activity
 * result under KEY_FONT_SIZE. ReadingActivity starts this screen with REQUEST_KEY_READING_SETTINGS
 * and reloads its text when the result carries that extra.
 */
package com.welrelio.reader.reader.ui.reading.reading

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.widget.LinearLayout
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.util.Prefs

open class ReadingSettingsActivity : BaseActivity() {
    companion object {
        /**
         * ReadingActivity checks for this request code in onActivityResult.
         */
        const val REQUEST_KEY_READING_SETTINGS = 322

        /**
         * In the shown listener only KEY_FONT_SIZE is written to the result.
         */
        const val KEY_FONT_SIZE = "font_size"
        const val KEY_STEREO_FONT_SIZE = "stereo_font_size"
        const val KEY_BEAT_VOLUME = "beat_volume"
        const val KEY_VOWELS_DELIVERANCE = "vowels_deliverance"
        const val KEY_SHUFFLED_LETTERS_DIFFICULTY = "shuffled_letters_difficulty"
        const val KEY_STEREO_TEXT_COLOR = "stereo_text_color"
        const val KEY_STEREO_BACKGROUND = "stereo_background"
        const val KEY_STEREO_BLOCKS_PADDING = "stereo_blocks_padding"
        const val KEY_WORDS_IN_BLOCK = "words_in_block"
    }

    override val showInterstitialAd: Boolean get() {
        return false
    }

    override val showBannerAd: Boolean get() {
        return true
    }

    override fun initListeners() {
        findViewById<LinearLayout>(R.id.reading_font_size_btn).setOnClickListener {
            // The list index is what gets stored, not the number. ReadingActivity turns it back
            // into 12 + 2*index sp, so index 3 is 18.
            val values = arrayOf("12", "14", "16", "18", "20", "22", "24", "26", "28", "30")
            showSingleDialog(
                items = values,
                def = prefs?.fontSize?.toInt()?:3,
                title = getString(R.string.dialog_font_size_chooser_title),
                key = KEY_FONT_SIZE,
                callback = { selectedByUser: Int -> prefs?.fontSize = selectedByUser.toFloat() }
                )
        }


    }

    override fun getLayoutId(): Int {
        return R.layout.activity_reading_settings
    }

    override fun initPresenter() {

    }

    override fun initTypeface() {

    }

    /**
     * One Intent collects every committed choice, so later choices add extras to earlier ones.
     */
    val result = Intent()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.settings)
        setUpIcon(R.drawable.ic_close_white_24dp)
        setUpIconVisibility(true)

        prefs = Prefs.getInstance(this)
    }

    fun showSingleDialog(items: Array<String>,
                    def: Int?,
                    title: String,
                    key: String,
                    callback: (selectedByUser: Int) -> Unit) {
        // A def of null or -1 preselects index 3.
        val checkedItem = if(def!=null && def == -1) 3 else def
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(items, checkedItem ?:3) { dialog, which ->
                Log.d("Dialog", "Choosen one :: $which")
                callback(which)
                commitResult(which, key)
                dialog.dismiss()
            }
            .setPositiveButton("OK", null)
            .create()
            .show()
    }

    /**
     * When this screen is hosted in a parent activity, the result goes to the parent instead.
     */
    private fun commitResult(value: Int, key: String) {
        result.putExtra(key, value)
        if(parent == null) {
            setResult(Activity.RESULT_OK, result)
        }else {
            parent.setResult(Activity.RESULT_OK, result)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }
}
