/*
 * Shows the neural accelerator introduction with a start button and a do-not-show-again checkbox.
 * Start opens NeuralAcceleratorStartActivity and finishes this screen, so pressing back on the
 * start page does not return here. The checkbox writes its inverted state to the isShowInfoNeural
 * preference.
 */
package com.welrelio.reader.reader.ui.component.neuralAccelerator

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.NeuralAcceleratorStartActivity
import kotterknife.bindView

class InfoNeuralActivity :
        BaseActivity() {
    override val showInterstitialAd: Boolean
        get() = false

    override val showBannerAd: Boolean
        get() = false

    private val chbShowAgain: CheckBox by bindView(R.id.chbShowAgain)
    private val btnStart: Button by bindView(R.id.btnStart)

    override fun initPresenter() {}

    override fun initListeners() {
        btnStart.setOnClickListener {
            startActivity(Intent(this, NeuralAcceleratorStartActivity::class.java))
            finish()
        }
        // Checking the box stores isShowInfoNeural = false, and unchecking it stores true. Nothing
        // is saved while prefs is null.
        chbShowAgain.setOnCheckedChangeListener { buttonView, isChecked -> prefs?.isShowInfoNeural = !isChecked }
    }

    override fun initTypeface() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.neural_accelerator))
        setUpIconVisibility(true)
    }

    override fun getLayoutId(): Int = R.layout.activity_info_neural

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Every item is cleared before super runs, so this screen shows no toolbar actions.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }
}
