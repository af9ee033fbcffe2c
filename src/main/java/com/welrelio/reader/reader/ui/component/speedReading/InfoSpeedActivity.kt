/*
 * Shows an info screen before speed reading, with a start button and a checkbox, and turns off
 * both ad kinds. Pressing start opens SpeedReadingActivity and finishes this screen, so Back does
 * not return here. Toggling the checkbox writes its inverse to prefs.isShowInfoSpeed.
 * onPrepareOptionsMenu empties the menu each time it is prepared.
 */
package com.welrelio.reader.reader.ui.component.speedReading

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity

import kotterknife.bindView

class InfoSpeedActivity : BaseActivity() {

    private val chbShowAgain: CheckBox by bindView(R.id.chbShowAgain)

    private val btnStart: Button by bindView(R.id.btnStart)

    override val showBannerAd: Boolean = false

    override val showInterstitialAd: Boolean = false

    override fun initListeners() {

        btnStart.setOnClickListener {
            startActivity(Intent(this, SpeedReadingActivity::class.java))
            finish()
        }

        // A checked box means "don't show again", so the stored flag is the inverse. Because prefs
        // is nullable, nothing is saved while it is null.
        chbShowAgain.setOnCheckedChangeListener { _, isChecked ->
            prefs?.isShowInfoSpeed = !isChecked
        }

    }

    override fun initPresenter() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title =  getString(R.string.speed_reading)

        setTitle(title)
        setUpIconVisibility(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Clearing before super removes every item, so this screen shows no menu actions.
        menu?.clear()

        return super.onPrepareOptionsMenu(menu)
    }

    override fun getLayoutId(): Int
        = R.layout.activity_info_speed

    override fun initTypeface() {
    }
}
