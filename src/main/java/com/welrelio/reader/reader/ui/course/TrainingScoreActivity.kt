/*
 * Shows the result screen after a training exercise by reading an optional title, a score, an
 * optional value label and an optional value from the launching intent and putting them into three
 * text views and the title bar. The result code is set to exit as soon as the screen is created
 * and becomes continue only through the continue button, so leaving any other way reports exit to
 * the caller. The banner ad is shown, the interstitial is not, and the options menu is always
 * emptied.
 */
package com.welrelio.reader.reader.ui.course

import android.os.Bundle
import android.view.Menu
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_module_training_score.*

class TrainingScoreActivity : BaseActivity() {

    override val showInterstitialAd: Boolean
        get() = false

    override val showBannerAd: Boolean
        get() = true

    companion object {
        const val REQUEST_CODE = 209
        /**
         * Result codes follow on from the request code: 209 is the request, 210 means continue and
         * 211 means exit, so changing REQUEST_CODE shifts both result codes.
         */
        const val RESPONSE_KEY_CONTINUE = REQUEST_CODE + 1
        const val RESPONSE_KEY_EXIT = RESPONSE_KEY_CONTINUE + 1

        const val KEY_TITLE_STRING = "KEY_TITLE_STRING"

        const val KEY_SCORE = "KEY_SCORE"

        const val KEY_VALUE_LABEL = "KEY_VALUE_LABEL"
        const val KEY_VALUE = "KEY_VALUE"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_module_training_score
    }

    override fun initPresenter() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before anything else so that back navigation, or finishing for any other reason,
        // returns exit instead of the default result.
        setResult(RESPONSE_KEY_EXIT)

        setUpIconVisibility(true)

        val title = intent.getStringExtra(KEY_TITLE_STRING) ?:
                getString(R.string.score)
        val valueLabel = intent.getStringExtra(KEY_VALUE_LABEL) ?:
                getString(R.string.schulte_table_result_time)
        // A missing score extra shows as 0, and a missing value shows the literal text 0.0.
        val score = intent.getIntExtra(KEY_SCORE, 0)
        val value = intent.getStringExtra(KEY_VALUE) ?: "0.0"

        setTitle(title)

        tv_score.text = score.toString()

        tv_value_label.text = valueLabel

        tv_value.text = value
    }

    override fun initTypeface() {

    }

    override fun initListeners() {
        btnContinue.setOnClickListener {
            setResult(RESPONSE_KEY_CONTINUE)
            finish()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Cleared on every prepare so that no menu items appear on this screen, whatever a base
        // class may add.
        menu?.clear()
        return true
    }

}
