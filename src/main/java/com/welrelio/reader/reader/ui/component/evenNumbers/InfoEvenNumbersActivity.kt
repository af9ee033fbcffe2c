/*
 * Shows the introduction screen for the even-numbers game. Its start button opens
 * EvenNumbersActivity and finishes this screen, so pressing back does not return to it. Ticking
 * the checkbox stores false in prefs.isShowInfoEvenNumbers, and unticking it stores true. The
 * options menu is emptied whenever it is prepared.
 */
package com.welrelio.reader.reader.ui.component.evenNumbers

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity

import kotterknife.bindView

class InfoEvenNumbersActivity : BaseActivity() {
    override val showInterstitialAd: Boolean = false
    override val showBannerAd: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_info_even_numbers
    }

    private val chbShowAgain: CheckBox by bindView(R.id.chbShowAgain)
    private val btnStart: Button by bindView(R.id.btnStart)

    override fun initTypeface() {

    }

    override fun initListeners() {
        btnStart.setOnClickListener {
            startActivity(Intent(this, EvenNumbersActivity::class.java))
            finish()
        }

        chbShowAgain.setOnCheckedChangeListener { compoundButton, isChecked ->
            prefs?.isShowInfoEvenNumbers = !isChecked
        }
    }

    override fun initPresenter() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.even_numbers)

        setUpIconVisibility(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }
}
