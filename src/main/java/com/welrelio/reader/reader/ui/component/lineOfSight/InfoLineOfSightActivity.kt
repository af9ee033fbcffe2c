/*
 * Shows an ad-free intro screen for the line-of-sight exercise, titled with the line_of_sight
 * string. Its start button opens LineOfSightActivity, and its checkbox stores in prefs whether
 * this intro appears again.
 */
package com.welrelio.reader.reader.ui.component.lineOfSight

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import kotterknife.bindView

class InfoLineOfSightActivity : BaseActivity() {

    private val chbShowAgain: CheckBox by bindView(R.id.chbShowAgain)
    private val btnStart: Button by bindView(R.id.btnStart)

    override val showInterstitialAd: Boolean = false
    override val showBannerAd: Boolean = false

    override fun getLayoutId() = R.layout.activity_info_line_of_sight

    override fun initListeners() {
        btnStart.setOnClickListener {
            // Finishing after the start means Back from the exercise does not return to this
            // intro.
            startActivity(Intent(this, LineOfSightActivity::class.java))
            finish()
        }
        // A checked box stores false, meaning the intro should not be shown again; when prefs is
        // null nothing is stored.
        chbShowAgain.setOnCheckedChangeListener { _, isChecked ->
            prefs?.isShowInfoLineOfSight = !isChecked
        }
    }

    override fun initTypeface() {

    }

    override fun initPresenter() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = getString(R.string.line_of_sight)
        setTitle(title)
        setUpIconVisibility(true)

    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Clearing the menu each time it is prepared keeps this screen without option items.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }
}
