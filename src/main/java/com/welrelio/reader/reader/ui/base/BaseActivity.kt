/*
 * Base screen that sets up the layout, toolbar, ads, loading overlay, dialogs and screen tracking
 * for its subclasses. onCreate loads prefs and sets the subclass layout. It then runs the toolbar
 * setup and the subclass hooks in a fixed order, keeps the screen on, and shows ads unless a
 * purchase is recorded. At most one dialog from showDialog is kept in `dialog`; closeDialog and
 * onDestroy dismiss it. onResume reports a screen view named after the concrete class.
 */
package com.welrelio.reader.reader.ui.base

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.ads.AdView
import com.google.android.gms.analytics.HitBuilders
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.SubscriptionsActivity
import com.welrelio.reader.reader.money.controllers.AdsController
import com.welrelio.reader.reader.money.controllers.PurchaseController
import com.welrelio.reader.reader.ui.base.listeners.ActionBarView
import com.welrelio.reader.reader.ui.base.listeners.BaseView
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.component.training.TrainingListActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingActivity
import com.welrelio.reader.reader.util.Fonts
import com.welrelio.reader.reader.util.Prefs

import kotterknife.bindView

abstract class BaseActivity : AppCompatActivity(), BaseView, ActionBarView {
    /**
     * Bound lazily by kotterknife, so the view is looked up on first access and needs
     * setContentView to have run.
     */
    private val titleView: TextView by bindView(R.id.tvTitle)
    private val toolBar: Toolbar by bindView(R.id.toolBar)


    /**
     * Set by onCreateOptionsMenu; it stays null until the options menu is first created.
     */
    var menu: Menu? = null
    open var prefs: Prefs? = null
        protected set


    /**
     * The one dialog opened by showDialog; showDialog checks it so that dialogs do not stack.
     */
    private var dialog: AlertDialog? = null

    abstract fun getLayoutId(): Int
    /**
     * Read once in showAd during onCreate.
     */
    abstract val showBannerAd: Boolean
    abstract val showInterstitialAd: Boolean
    protected val preseter: Presenter<*>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs.getInstance(this)
        // Must come before the init hooks, because bound views resolve against this layout.
        setContentView(getLayoutId())

        // Presenter first, then toolbar, listeners and typeface, so that listeners and fonts can
        // use the views and the action bar.
        initPresenter()
        initializeToolbar()
        initListeners()
        initTypeface()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        showAd()
    }

    /**
     * Unpaid users get the interstitial and/or banner chosen by the subclass flags; paid users get
     * ad_view set to GONE. Any exception from these calls is caught and ignored, so a layout
     * without ad_view still finishes onCreate.
     */
    private fun showAd() {
        try {
            if (!PurchaseController.isPayed()) {
                if (showInterstitialAd)
                    AdsController.showInterstitial()

                if (showBannerAd) {
                    AdsController.loadBannerAd(findViewById<AdView>(R.id.ad_view))
                }
            } else {
                findViewById<AdView>(R.id.ad_view).visibility = View.GONE
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Dismisses the tracked dialog and releases the banner; an error from the banner release is
     * caught and ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        closeDialog()

        try {
            AdsController.destroyBannerAd(findViewById<AdView>(R.id.ad_view))
        } catch (e: Exception) {
        }

    }

    /**
     * Only acts while the tracked dialog is showing. It detaches the caller's cancel listener and
     * then dismisses the dialog.
     */
    fun closeDialog() {
        if (dialog != null && dialog?.isShowing!!) {
            dialog?.setOnCancelListener(null)
            dialog?.dismiss()
        }
    }

    abstract fun initPresenter()
    abstract fun initListeners()
    abstract fun initTypeface()

    /**
     * Fades the overlay in over 500 ms, but only from full transparency, so repeated calls during
     * a fade-in do not restart it.
     */
    fun showLoading() {
        if (rootLoading != null && rootLoading.getAlpha() == 0f) {
            rootLoading.animate()?.alpha(1f)?.setDuration(500)?.start()
        }
    }

    fun hideLoading() {
        // Any alpha above 0, including a half-finished fade-in, starts a 500 ms fade-out.
        if (rootLoading != null && rootLoading.getAlpha() > 0) {
            rootLoading.animate()?.alpha(0f)?.setDuration(500)?.start()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // These three screen types get no main menu, but the menu is still stored below.
        if (this is TrainingListActivity || this is ReadingActivity || this is BaseReadingTrainingActivity) {
            // do nothing
        } else {
            menuInflater.inflate(R.menu.main_menu, menu)
        }
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    private val rootLoading: ConstraintLayout by bindView(R.id.rootLoading)

    /**
     * Installs the toolbar as the support action bar and blanks its built-in title, so titles
     * appear only through titleView in setTitle.
     */
    private fun initializeToolbar() {
        if (toolBar != null) {
            setSupportActionBar(toolBar)
            if (supportActionBar != null)
                supportActionBar!!.title = ""
        }

    }

    fun setUpIcon(resId: Int) {
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(resId)
        }
    }

    private fun hideAppBar(isHide: Boolean) {
        if (isHide) {
            if (supportActionBar != null) {
                supportActionBar!!.hide()
            }
        } else {
            if (supportActionBar != null) {
                supportActionBar!!.show()
            }
        }
    }

    /**
     * Only builds the dialog; the caller must call show(). It is not stored in `dialog`, so
     * closeDialog does not affect it.
     */
    fun showInfoDialog(msg: String): AlertDialog {
        return AlertDialog.Builder(this)
                .setMessage(msg)
                .setTitle(this.getString(R.string.info))
                .setPositiveButton("OK", null)
                .create()
    }


    fun showOkDialog(title: String? = null, message: String, positiveButtonText: String, onPositiveButtonClickListener: DialogInterface.OnClickListener) {
        // A single-button dialog that, unlike the showDialog default, can be cancelled.
        showDialog(title, message, positiveButtonText, onPositiveButtonClickListener, cancelable = true)
    }

    fun showDialog(title: String? = null,
                   message: String,
                   positiveButtonText: String,
                   onPositiveButtonClickListener: DialogInterface.OnClickListener,
                   negativeButtonText: String? = null,
                   onNegativeButtonClickListener: DialogInterface.OnClickListener? = null,
                   onCancelListener: DialogInterface.OnCancelListener? = null,
                   view: View? = null, cancelable: Boolean = false) {
        // If a tracked dialog is already visible, the new request is dropped rather than queued.
        if (dialog != null && dialog?.isShowing!!) return
        dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonText, onPositiveButtonClickListener)
                .setNegativeButton(negativeButtonText, onNegativeButtonClickListener)
                .setOnCancelListener(onCancelListener)
                .setView(view)
                .setCancelable(cancelable)
                .show()
    }

    override fun setUpIconVisibility(visible: Boolean) {
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(visible)
        }
    }

    override fun onResume() {
        super.onResume()
        // Assumes the application object is App; the screen name is the subclass simple name, e.g.
        // "ReadingActivity".
        val tracker = (application as App).getDefaultTracker()
        tracker.setScreenName(this.javaClass.simpleName)
        tracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Returns the measured bar height. If that is still 0 because layout has not happened, it
     * falls back to the theme's actionBarSize converted to pixels, e.g. 56dp at density 3.0 gives
     * 168 px. It returns 0 if the attribute does not resolve.
     */
    protected fun getActionBarHeight(): Int {
        var height = getSupportActionBar()!!.getHeight()
        if (height != 0) {
            return height
        }
        val value = TypedValue()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                height = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics())
            }
        } else {
            if (getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
                height = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics())
            }
        }
        return height
    }

    /**
     * Besides the framework title, it writes the text into the custom titleView in Roboto medium,
     * but only when a support action bar exists.
     */
    override fun setTitle(titleKey: CharSequence?) {
        super.setTitle(titleKey)
        if (supportActionBar != null) {
            if (titleView != null)
                titleView.setText(titleKey)
            if (titleView != null)
                titleView.typeface = Fonts.Roboto.medium(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // The up arrow acts as back; the item is still passed to super afterwards.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The purchase button opens SubscriptionsActivity for result with request code 508. This
     * dialog is not tracked in `dialog`.
     */
    fun showMoneyMakerDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.dialog_buy_full_version_title)
                .setMessage(R.string.dialog_buy_full_version_message)
                .setNegativeButton(R.string.dialog_action_cancel, null)
                .setPositiveButton(R.string.dialog_buy_full_version_action_purchase) { dialog, id ->
                    startActivityForResult(Intent(this@BaseActivity, SubscriptionsActivity::class.java), 508)
                }
                .show()
    }

}
