/*
 * Shows an information screen for the automatic fast reading mode. It has no ads and no menu
 * items. The start button closes the screen, and the checkbox stores whether the screen should be
 * shown again.
 */
package com.welrelio.reader.reader.ui.reading.reading

import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import kotterknife.bindView

class InfoAutoFastModeReadingActivity : BaseActivity() {

    private val chbShowAgain: CheckBox by bindView(R.id.chbShowAgain)
    private val btnStart: Button by bindView(R.id.btnStart)


    override fun getLayoutId(): Int {
        return R.layout.activity_info_auto_fast_mode_reading
    }

    override fun initPresenter() {

    }

    override val showInterstitialAd: Boolean get() {
        return false
    }

    override val showBannerAd: Boolean get() {
        return false
    }

    override fun initListeners() {
        btnStart.setOnClickListener { finish() }

        // The stored flag is the inverse of the checkbox: ticking stores false and unticking
        // stores true. While prefs is null, nothing is stored.
        chbShowAgain.setOnCheckedChangeListener { buttonView, isChecked ->
            prefs?.isShowInfoRemember = !isChecked
        }
    }

    override fun initTypeface() {

    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.auto_fast_reading_mode)
        setUpIconVisibility(true)
    }
}
