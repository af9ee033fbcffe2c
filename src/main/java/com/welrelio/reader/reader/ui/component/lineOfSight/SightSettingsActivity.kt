/*
 * Lets the user choose the line-of-sight board size and field type, each from a single-choice
 * dialog, and saves the choice in Prefs. onCreate fetches the Prefs instance, and each row's click
 * opens showSingleDialog with that setting's entries and current value. The isSize flag decides
 * which preference receives the picked index. The options menu is always emptied.
 */
package com.welrelio.reader.reader.ui.component.lineOfSight

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.widget.LinearLayout
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.util.Prefs
import kotterknife.bindView

class SightSettingsActivity(
) : BaseActivity() {

    override fun initListeners() {
        llBoardSize.setOnClickListener {
            // The stored value preselects the entry at that position, so boardSize must be a valid
            // index into the entries array; the !! throws if prefs is null.
            showSingleDialog(
                    resources.getStringArray(R.array.line_of_sight_settings_board_size_entries),
                    true,
                    prefs?.boardSize!!
            )
        }

        llFieldType.setOnClickListener {
            showSingleDialog(
                    resources.getStringArray(R.array.line_of_sight_settings_field_type_entries),
                    false,
                    prefs!!.fieldType
            )
        }
    }

    private val llBoardSize: LinearLayout by bindView(R.id.llBoardSize)
    private val llFieldType: LinearLayout by bindView(R.id.llFieldType)

    override fun initTypeface() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.line_of_sight)
        setUpIcon(R.drawable.ic_close_white_24dp)
        setUpIconVisibility(true)
        prefs = Prefs.getInstance(this@SightSettingsActivity)
    }

    override fun getLayoutId() = R.layout.activity_sight_settings

    override fun initPresenter() {
    }

    override val showInterstitialAd: Boolean get() {
        return false
    }

    override val showBannerAd: Boolean get() {
        return false
    }

    /**
     * The tapped position is stored as-is, so saved values are indexes into the shown array.
     * Picking an entry dismisses at once, and OK, having no listener, only closes the dialog
     * without changing anything.
     */
    private fun showSingleDialog(items: Array<String>, isSize: Boolean, def: Int) {
        AlertDialog.Builder(this)
                .setSingleChoiceItems(
                        items,
                        def
                ) { dialogInterface, which ->
                    if (isSize) prefs?.boardSize = which
                    else prefs?.fieldType = which
                    dialogInterface.dismiss()
                }
                .setPositiveButton("OK", null)
                .create()
                .show()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }
}
