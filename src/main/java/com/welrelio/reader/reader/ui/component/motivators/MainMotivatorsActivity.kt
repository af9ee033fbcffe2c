/*
 * Shows a menu screen with two cards, one leading to the rules-of-success screen and one to the
 * swipeable motivator pages. Each card tap plays a short two-step press animation on that card and
 * starts the target activity only when the animation has finished. The layout comes from
 * getLayoutId, and the click handlers are attached in initListeners. onCreate sets the title and
 * the up icon. The options menu is emptied, and only the banner ad is switched on.
 */
package com.welrelio.reader.reader.ui.component.motivators

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity

class MainMotivatorsActivity : BaseActivity() {

    /**
     * Only the banner ad is enabled for this screen; interstitials stay off.
     */
    override val showInterstitialAd: Boolean
        get() = false

    public override val showBannerAd: Boolean
        get() = true

    override fun getLayoutId(): Int {
        return R.layout.activity_motivators_btns
    }

    override fun initPresenter() {

    }

    override fun initTypeface() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.motivators)
        setUpIconVisibility(true)
    }

    override fun initListeners() {
        findViewById<CardView>(R.id.btn_rules_of_success).setOnClickListener {
            openRulesOfSuccess()
        }

        findViewById<CardView>(R.id.btn_motivators).setOnClickListener {
            openMotivators()
        }
    }

    /**
     * Drops every menu item but returns true, so the options menu is shown with nothing in it.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        return true
    }

    /**
     * The card is looked up again by id so that the card that was tapped is the one animated.
     */
    private fun openRulesOfSuccess() {
        val intent = Intent(this, RulesOfSuccessActivity::class.java)

        val btnRules = findViewById<CardView>(R.id.btn_rules_of_success)
        openActivity(btnView = btnRules, intent = intent)
    }

    private fun openMotivators() {
        val intent = Intent(this, MotivatorsActivity::class.java)

        val btnMotivators = findViewById<CardView>(R.id.btn_motivators)
        openActivity(btnView = btnMotivators, intent = intent)
    }

    // Presses the card down, lifts it back, then opens the target screen
    private fun openActivity(btnView: CardView, intent: Intent) {
        // The first phase sets translationZ to -10 over 150 ms. Its end action starts the second
        // phase, which sets translationZ to 3 over another 150 ms. startActivity runs only when
        // that second phase ends, so the new screen opens about 300 ms after the tap. The values
        // are absolute targets, not offsets.
        ViewCompat.animate(btnView)
                .translationZ(-10f)
                .withEndAction {
                    ViewCompat.animate(btnView)
                            .translationZ(3f)
                            .withEndAction {
                                startActivity(intent)
                            }
                            .setDuration(150)
                            .setInterpolator(LinearOutSlowInInterpolator())
                            .start()
                }.setDuration(150)
                .setInterpolator(LinearOutSlowInInterpolator())
                .start()
    }

}
