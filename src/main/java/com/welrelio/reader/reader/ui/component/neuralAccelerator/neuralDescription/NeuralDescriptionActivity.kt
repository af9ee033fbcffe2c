/*
 * Shows a static description of the neural accelerator from the activity_neural_description
 * layout, with the description text set in Roboto regular. The screen has no presenter, no
 * listeners and no menu items; it only sets its title and toolbar icon.
 */
package com.welrelio.reader.reader.ui.component.neuralAccelerator.neuralDescription

import android.os.Bundle
import android.view.Menu
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.util.Fonts
import kotterknife.bindView

class NeuralDescriptionActivity : BaseActivity() {
    override val showInterstitialAd: Boolean
        get() = false

    override val showBannerAd: Boolean
        get() = false

    private val tvDescription: TextView by bindView(R.id.tvDescription)

    override fun initPresenter() {

    }

    override fun initListeners() {
    }

    override fun initTypeface() {
        tvDescription.typeface = Fonts.Roboto.regular(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.neural_accelerator))
        setUpIconVisibility(true)
        // After the icon is made visible, the close drawable is passed to setUpIcon.
        setUpIcon(R.drawable.ic_close_white_24dp)
    }

    override fun getLayoutId(): Int = R.layout.activity_neural_description

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // All menu items are removed, so no toolbar actions appear on this page.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }

}
