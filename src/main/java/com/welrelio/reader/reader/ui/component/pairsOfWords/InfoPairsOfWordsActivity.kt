/*
 * Info screen shown before the pairs-of-words exercise, with a start button that moves on to
 * PairsOfWordsActivity and a checkbox that stores whether this screen should appear again.
 */
package com.welrelio.reader.reader.ui.component.pairsOfWords

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import kotterknife.bindView

class InfoPairsOfWordsActivity : BaseActivity() {

    private val chbShowAgain by bindView<CheckBox>(R.id.chbShowAgain)
    private val btnStart by bindView<Button>(R.id.btnStart)

    override fun initPresenter() {

    }

    override fun getLayoutId() = R.layout.activity_info_pairs_of_words

    override val showBannerAd = false

    override val showInterstitialAd = false

    override fun initListeners() {
        // finish() removes this info screen from the back stack, so Back from the exercise skips
        // it.
        btnStart.setOnClickListener {
            val intent = Intent(this, PairsOfWordsActivity::class.java)
            startActivity(intent)
            finish()
        }

        // The checkbox means "don't show again", so the stored flag is its inverse: checked saves
        // isShowInfoPairs = false.
        chbShowAgain.setOnCheckedChangeListener { _, isChecked ->
            prefs?.isShowInfoPairs = !isChecked
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.pairs_of_words)
        setUpIconVisibility(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Clearing the menu before the super call leaves this screen with no option items.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun initTypeface() {

    }
}
