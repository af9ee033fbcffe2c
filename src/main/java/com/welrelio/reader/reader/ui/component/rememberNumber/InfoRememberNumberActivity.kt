/*
 * Intro screen for the remember-number exercise. Start opens RememberNumberActivity and finishes
 * this screen, so Back does not return here. The checkbox writes its inverse into prefs, meaning a
 * checked box turns the intro off for later runs. The options menu is emptied every time it is
 * prepared.
 */
package com.welrelio.reader.reader.ui.component.rememberNumber

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import kotterknife.bindView

class InfoRememberNumberActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_info_remember_number

    override val showBannerAd: Boolean = false

    override val showInterstitialAd: Boolean = false

    private val chbShowAgain: CheckBox by bindView(R.id.chbShowAgain)

    private val btnStart: Button by bindView(R.id.btnContinue)

    override fun initPresenter() {

    }

    override fun initTypeface() {

    }

    override fun initListeners() {
        btnStart.setOnClickListener {
            startActivity(Intent(this, RememberNumberActivity::class.java))
            // Finishing removes the intro from the back stack once the exercise opens.
            finish()
        }

        chbShowAgain.setOnCheckedChangeListener { _, isChecked ->
            prefs?.isShowInfoRemember = !isChecked
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.remember_number)
        setUpIconVisibility(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Clearing before super means this screen never shows menu items.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }
}
