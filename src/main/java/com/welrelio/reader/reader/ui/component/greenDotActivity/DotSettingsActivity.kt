/*
 * Settings screen where the user picks the green-dot training duration. Tapping the duration row
 * opens a single-choice dialog of the duration entries, with the stored index already checked.
 * Choosing an entry writes its index to Prefs.greenTimeItem, which FinishScreenActivity later
 * turns into minutes. The toolbar refresh action sends a broadcast and starts a new
 * GreenDotActivity, and the info action shows a description dialog.
 */
package com.welrelio.reader.reader.ui.component.greenDotActivity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.util.Prefs

import kotterknife.bindView

class DotSettingsActivity : BaseActivity() {

    override var showInterstitialAd: Boolean = false
    override var showBannerAd: Boolean = false

    private val llDuration: LinearLayout by bindView(R.id.llDuration)

    override fun getLayoutId(): Int = R.layout.activity_dot_settings_activiy

    override fun initTypeface() {
    }

    override fun initPresenter() {
    }

    override fun initListeners() {
        llDuration.setOnClickListener { showDialog() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        setUpIcon(R.drawable.ic_close_white_24dp)
        title = getString(R.string.green_dot)

    }

    private fun showDialog() {
        val listTimers = resources.getStringArray(R.array.green_dot_settings_duration_entries)

        // Picking an entry saves its position at once and closes the dialog. The OK button has a
        // null listener, so it only dismisses the dialog and saves nothing.
        val alertDialogBuilder = AlertDialog.Builder(this)
            .setSingleChoiceItems(listTimers, Prefs.getInstance(this).greenTimeItem) { dialogInterface, position ->
                Prefs.getInstance(this).greenTimeItem = position
                dialogInterface.dismiss()
            }
            .setPositiveButton("OK", null)
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                Intent().apply {
                    action = "finish_green_dot_activity"
                    sendBroadcast(this)
                }

                startActivity(Intent(this, GreenDotActivity::class.java))
                finish()
            }
            R.id.action_info -> {
                showInfoDialog(getString(R.string.green_dot_description)).show()
            }
        }
        // Both handled actions still fall through to super, so the base class also sees every
        // selected item.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val created = super.onCreateOptionsMenu(menu)
        // Hides the third menu item. The size check only skips this when the menu is empty.
        if (menu != null && menu.size() > 0) {
            menu.getItem(2)?.setVisible(false)
        }
        return created
    }
}
