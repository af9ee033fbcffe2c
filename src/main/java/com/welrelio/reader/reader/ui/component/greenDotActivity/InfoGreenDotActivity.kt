/*
 * Shows the green-dot introduction before the exercise. The start button opens GreenDotActivity
 * and closes this screen, and the checkbox writes the inverse of its state to
 * prefs.isShowInfoGreenDot. onPrepareOptionsMenu clears the menu, so no options appear on this
 * screen.
 */
package com.welrelio.reader.reader.ui.component.greenDotActivity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import kotterknife.bindView

class InfoGreenDotActivity : BaseActivity() {

    override val showBannerAd = false
    override val showInterstitialAd = false

    private val btnStart: Button by bindView(R.id.btnStart)
    private val chbShowAgain: CheckBox by bindView(R.id.chbShowAgain)

    override fun getLayoutId(): Int
        = R.layout.activity_info_green_dot

    override fun initTypeface() {

    }

    override fun initListeners() {
        btnStart.setOnClickListener {
            startActivity(Intent(this, GreenDotActivity::class.java))
            finish()
        }

        // A checked box means do not show again, so the flag is stored as false.
        chbShowAgain.setOnCheckedChangeListener { buttonView, isChecked ->
            prefs?.isShowInfoGreenDot = !isChecked
        }
    }

    override fun initPresenter() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        title = getString(R.string.green_dot)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }
}
