/*
 * Shows an intro screen for the Schulte table before a run starts. The start button opens
 * ShultTableActivity and finishes this screen, so Back does not return here. The checkbox stores
 * the inverse of its state in prefs: checking it sets isShowInfoShult to false. The screen shows
 * no options menu and no banner or interstitial ads. Its title is set in onCreate.
 */
package com.welrelio.reader.reader.ui.component.shultTable

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteNew.ShultTableActivity
import kotterknife.bindView

class InfoShultActivity : BaseActivity() {
    private val chbShowAgain: CheckBox by bindView(R.id.chbShowAgain)
    private val btnStart: Button by bindView(R.id.btnStart)

    override fun initTypeface() {

    }

    override fun initListeners() {
        btnStart.setOnClickListener {
            startActivity(Intent(this, ShultTableActivity::class.java))
            // Finishing here removes the intro screen from the back stack once the table opens.
            finish()
        }

        // prefs may be null, in which case the choice is not saved.
        chbShowAgain.setOnCheckedChangeListener { buttonView, isChecked ->
            prefs?.isShowInfoShult = !isChecked
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Clearing on every prepare keeps this screen free of menu items.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_info_shult
    }

    override val showInterstitialAd: Boolean get() {
        return false
    }

    override val showBannerAd: Boolean get() {
        return false
    }

    override fun initPresenter() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.shulte_table)
        setUpIconVisibility(true)
    }

}
