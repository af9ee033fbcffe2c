/*
 * Shows the rules-of-success screen with no ads and an empty options menu. onCreate sets the title
 * and up icon, then checks the device language. For Russian only, it replaces the layout's text
 * with the contents of a bundled asset file. Otherwise the text from the layout stays.
 */
package com.welrelio.reader.reader.ui.component.motivators

import android.os.Bundle
import android.view.Menu
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import java.util.Locale

class RulesOfSuccessActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_rules_of_success
    }

    override fun initPresenter() {

    }

    override val showBannerAd: Boolean
        get() = false
    override val showInterstitialAd: Boolean
        get() = false

    override fun initListeners() {
    }

    override fun initTypeface() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.rules_of_success_label)
        setUpIconVisibility(true)

        checkLanguage()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        return true
    }

    // The full text from assets is only loaded for the Russian locale
    private fun checkLanguage() {
        // The value is the language part of the default locale, for example "ru" for ru_RU, so
        // every Russian region matches.
        val language = Locale.getDefault().language

        if(language == "ru"){
            loadLargeRuText()
        }
    }

    private fun loadLargeRuText() {
        // The whole asset is read into one string. use closes the reader even if reading throws,
        // and a missing file raises an IOException out of onCreate.
        val text = application.assets.open("rules_of_success.txt").bufferedReader().use {
            it.readText()
        }

        // Overwrites whatever text the layout gave this view.
        val contentView = findViewById<TextView>(R.id.tv_rules_of_success)
        contentView.text = text
    }
}
