/*
 * Introduces the concentration test before it starts. The start button opens ConcentrationActivity
 * and closes this screen. The checkbox controls whether this introduction is shown again, and the
 * options menu is emptied.
 */
package com.welrelio.reader.reader.ui.component.concentration

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity

import kotterknife.bindView

class InfoConcentrationActivity : BaseActivity() {

    private val chbShowAgain: CheckBox by bindView(R.id.chbShowAgain)
    private val btnStart: Button by bindView(R.id.btnStart)

    override val showInterstitialAd: Boolean = false
    override val showBannerAd: Boolean = false

    override fun initListeners() {
        btnStart.setOnClickListener {
            startActivity(Intent(this, ConcentrationActivity::class.java))
            finish()
        }
        // A checked box stores false in isShowInfoConcentration, meaning "don't show again". If
        // prefs is null, nothing is saved.
        chbShowAgain.setOnCheckedChangeListener { _, isChecked ->
            prefs?.isShowInfoConcentration = !isChecked
        }
    }

    override fun initTypeface() {

    }

    override fun initPresenter() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_info_concentration

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.concentration)
        setUpIconVisibility(true)
    }

    /**
     * Clears every menu item, so this screen shows no options.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }
}
