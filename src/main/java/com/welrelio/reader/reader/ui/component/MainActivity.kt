/*
 * Home screen that sends taps on its cards to the course, library, training, motivator and
 * subscription screens, shows the stored course score and progress, and refreshes the paid state.
 * onCreate attaches the promo presenter and starts the rating timer, and onDestroy cancels it.
 * Each onResume resets card elevations, redraws both progress panels from the course progress read
 * through prefs, then starts the billing client. The billing setup callback checks in-app
 * purchases first and checks subscriptions only when none match, hiding the crown button on a hit.
 * The options menu opens notification settings or a share chooser.
 */
package com.welrelio.reader.reader.ui.component

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.SubscriptionsActivity
import com.welrelio.reader.reader.money.controllers.PurchaseController
import com.welrelio.reader.reader.presentation.PromoEntryPresenter
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.motivators.MainMotivatorsActivity
import com.welrelio.reader.reader.ui.component.notifications.NotificationSettingsActivity
import com.welrelio.reader.reader.ui.component.training.TrainingListActivity
import com.welrelio.reader.reader.ui.course.CourseActivity
import com.welrelio.reader.reader.ui.course.modules.ModulesList
import com.welrelio.reader.reader.ui.course.modules.moduleitems.CourseProgress
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleTraining
import com.welrelio.reader.reader.ui.course.util.scores.ScoreTitleCalculator
import com.welrelio.reader.reader.ui.dialogs.RatingDialog
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import com.welrelio.reader.reader.util.Fonts
import com.welrelio.reader.reader.repositories.AppPreferences
import kotterknife.bindView
import org.koin.android.ext.android.inject

/**
 * Serves as the PromoEntryView that the injected presenter is attached to; the promo card's click
 * is handed to that presenter instead of opening a screen here.
 */
class MainActivity : BaseActivity(), PromoEntryPresenter.PromoEntryView {

    private val presenter: PromoEntryPresenter by inject()

    private val tvTraining: TextView by bindView(R.id.tvTraining)
    private val tvPassTheCourse: TextView by bindView(R.id.tvPassTheCourse)
    private val tvReading: TextView by bindView(R.id.tvReading)
    private val tvMotivators: TextView by bindView(R.id.tvMotivators)
    private val btnTraining: CardView by bindView(R.id.btnTraining)
    private val btnPassTheCourse: CardView by bindView(R.id.btnPassTheCourse)
    private val btnMotivators: CardView by bindView(R.id.btnMotivators)
    private val btnReading: CardView by bindView(R.id.btnReading)
    private val btnTestSpeedReading: CardView by bindView(R.id.btnTestSpeedReading)

    /**
     * Banner ads are enabled on this screen and interstitials are not.
     */
    override val showInterstitialAd: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * Left empty because the presenter is injected and attached in onCreate.
     */
    override fun initPresenter() {}

    override val showBannerAd: Boolean = true

    companion object {
        private const val GMAIL_APP_PACKAGE_ID = "com.google.android.gm"
        private const val SUPPORT_EMAIL_ADDRESS = "mailto:support@reader.example"
        private const val GOOGLE_PLAY_PAGE_SHORT = "market://details?id="
        private const val GOOGLE_PLAY_PAGE_FULL =
            "https://play.google.com/store/apps/details?id="
    }

    // After five minutes, asks the user to rate the app unless already rated
    val timer: CountDownTimer = object : CountDownTimer(300000, 1000) {
        // Only completion matters, so the one-second ticks do nothing.
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            val preferences = AppPreferences(this@MainActivity)
            if (!preferences.isRated()) {
                // Declared before create so the dismiss lambdas can capture it; it is null until
                // create returns, which is why both lambdas use a safe call.
                var dialog: AlertDialog? = null
                dialog = RatingDialog.create(this@MainActivity, layoutInflater,
                    { dialog?.dismiss() }) { rating ->
                    preferences.setRated(true)
                    // Ratings below 3, such as 1 or 2, open the support mail; 3 and above open the
                    // store page.
                    if (rating < 3) {
                        actionContactUs()
                    } else {
                        actionRateApp()
                    }
                    dialog?.dismiss()
                }
                dialog?.show()
            }
        }

        // Builds a mailto view intent with a fixed subject, asks the package manager which
        // activities can handle it, and pins the intent to the GMAIL_APP_PACKAGE_ID package if
        // that package is among them, so no app chooser is shown. Otherwise the system resolves
        // it, and a toast appears only when nothing can handle it.
        fun actionContactUs() {
            val emailIntent = Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_EMAIL_ADDRESS))
            val subject = "Скорочтение. Отрицательный отзыв"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            val resolvedActivities = packageManager.queryIntentActivities(emailIntent, 0)
            var gmailIsPresent = false
            for (resolvedActivity in resolvedActivities) {
                val packageName = resolvedActivity?.activityInfo?.packageName
                if (packageName == GMAIL_APP_PACKAGE_ID) {
                    gmailIsPresent = true
                    break
                }
            }
            if (gmailIsPresent) {
                emailIntent.setPackage(GMAIL_APP_PACKAGE_ID)
            }
            if (isNotActivityStarted(emailIntent)) {
                Toast.makeText(this@MainActivity, "Error", Toast.LENGTH_SHORT).show()
            }
        }

        fun actionRateApp() {
            val appContext = applicationContext
            val packageName = appContext.packageName
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(GOOGLE_PLAY_PAGE_SHORT + packageName)
            if (isNotActivityStarted(i)) {
                i.data = Uri.parse(GOOGLE_PLAY_PAGE_FULL + packageName)
                if (isNotActivityStarted(i)) {
                    Toast.makeText(this@MainActivity, "Error", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The name is inverted relative to startActivity: it returns true only when
        // ActivityNotFoundException is thrown and false when the launch went through. Any other
        // exception propagates to the caller.
        private fun isNotActivityStarted(intent: Intent): Boolean {
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                return true
            }

            return false
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.attach(this)
        // Each new instance starts its own five-minute count, so the prompt timing restarts
        // whenever the activity is recreated.
        timer.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from building a dialog for an activity that has been
        // destroyed.
        timer.cancel()
    }

    override fun initListeners() {
        findViewById<CardView>(R.id.btnPromoBookRead).setOnClickListener { presenter.onPromoBookReadClick() }
        btnPassTheCourse.setOnClickListener {
            openActivity(btnPassTheCourse, Intent(this, CourseActivity::class.java))
        }
        btnReading.setOnClickListener {
            openActivity(btnReading, Intent(this, LibraryActivity::class.java))
        }
        btnTraining.setOnClickListener {
            openActivity(btnTraining, Intent(this, TrainingListActivity::class.java))
        }
        btnMotivators.setOnClickListener {
            openActivity(btnMotivators, Intent(this, MainMotivatorsActivity::class.java))
        }
        btnTestSpeedReading.setOnClickListener {
            val activityIntent = Intent(this, LibraryActivity::class.java)
            // This extra is the only thing that separates this launch from the reading card's
            // launch of the same LibraryActivity.
            activityIntent.putExtra("speed_reading_training", true)
            openActivity(btnTestSpeedReading, activityIntent)
        }
        findViewById<ImageView>(R.id.crown_btn).setOnClickListener {
            openActivity(it, Intent(this, SubscriptionsActivity::class.java))
        }
    }

    /**
     * Presses the card down to translationZ -10 over 150 ms, raises it to 3 over another 150 ms,
     * and starts the activity only at the end of the second animation. The launch is therefore
     * delayed by about 300 ms after the tap.
     */
    private fun openActivity(btnView: View, intent: Intent) {
        ViewCompat.animate(btnView)
            .translationZ(-10f)
            .withEndAction {
                ViewCompat.animate(btnView)
                    .translationZ(3f)
                    .withEndAction {
                        startActivity(intent)
                    }
                    .setDuration(150).setInterpolator(LinearOutSlowInInterpolator())
                    .start()
            }
            .setDuration(150).setInterpolator(LinearOutSlowInInterpolator())
            .start()
    }

    override fun onResume() {
        super.onResume()

        // Puts the four main cards back at the resting elevation 3 that openActivity ends on; the
        // speed-test card and the crown are not reset here.
        ViewCompat.setTranslationZ(btnPassTheCourse, 3f)
        ViewCompat.setTranslationZ(btnReading, 3f)
        ViewCompat.setTranslationZ(btnTraining, 3f)
        ViewCompat.setTranslationZ(btnMotivators, 3f)

        displayCourseRating()
        displayCourseProgress()
        checkBilling()
        // The crown visibility is set right away from the current subscription flag; the billing
        // callback started just above runs later and may hide the crown again.
        if (PurchaseController.haveSubscription()) {
            val view = findViewById<ImageView>(R.id.crown_btn)
            view.visibility = View.GONE
        } else {
            val view = findViewById<ImageView>(R.id.crown_btn)
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the score panel; the title and the bar position both come from maxScore, not from the
     * current score.
     */
    @SuppressLint("SetTextI18n")
    private fun displayCourseRating() {
        // A default CourseProgress is used when prefs is null or returns no stored progress.
        val currentProgress = prefs?.getCourseProgress() ?: CourseProgress()

        // Raises the best score to the current one when it is lower, for example current 120 and
        // max 100 gives "120/120". Only this local object changes; nothing here writes it back.
        if (currentProgress.maxScore < currentProgress.currentScore) currentProgress.maxScore =
            currentProgress.currentScore

        findViewById<LinearLayout>(R.id.course_rating_container).visibility = View.VISIBLE
        val currentMaxScore =
            "${currentProgress.currentScore}/${currentProgress.maxScore}"
        findViewById<TextView>(R.id.tv_current_course_score).text = currentMaxScore
        findViewById<TextView>(R.id.tv_max_score_title).text =
            getString(ScoreTitleCalculator.getTitle(currentProgress.maxScore))
        findViewById<ProgressBar>(R.id.course_rating_progress_bar).progress =
            ScoreTitleCalculator.getProgress(currentProgress.maxScore)
    }

    /**
     * Computes percent progress through the current module as trainings done over trainings in all
     * its lessons. With items [lesson, training, training, lesson, training], 4 lessons,
     * currentLesson 1 and currentTraining 2: 3 trainings per lesson, total 12, step 3, item 1, so
     * (3+1)*100/12 = 33.33%.
     */
    @SuppressLint("SetTextI18n")
    private fun displayCourseProgress() {
        val currentProgress = prefs?.getCourseProgress() ?: CourseProgress()
        // Counts the modules that remain, including the current one: 5 modules with currentModule
        // 1 gives 4.
        val moduleNum = ModulesList.modules.size - currentProgress.currentModule
        val currentModule = ModulesList.modules[currentProgress.currentModule]
        val moduleItems = currentModule.getModuleItems()

        // Passing the item count as position counts the trainings in the whole module.
        val totalTrainingsInModule =
            countTrainingsInModule(currentProgress.currentModule, moduleItems.size)
        val totalProgressItems =
            (totalTrainingsInModule * currentModule.getCountOfLessons()).toFloat()
        val currentTrainingStep =
            (totalTrainingsInModule * currentProgress.currentLesson).toFloat()

        // Counts only the trainings before the currentTraining index, so the training in progress
        // is not yet counted.
        val currentItemInStep =
            countTrainingsInModule(currentProgress.currentModule, currentProgress.currentTraining)

        val progress =
            ((currentTrainingStep + currentItemInStep) * 100) / totalProgressItems

        findViewById<ProgressBar>(R.id.course_progress_bar).progress = progress.toInt()
        findViewById<TextView>(R.id.tv_current_module).text =
            String.format(getString(R.string.course_current_module_label), moduleNum)
        findViewById<TextView>(R.id.tv_current_course_progress).text =
            "${"%.2f".format(progress)}%"
    }

    /**
     * Counts ModuleTraining entries among the first position items of the module; position must
     * not exceed that module's item count.
     */
    private fun countTrainingsInModule(currentModule: Int, position: Int): Int {
        val currentModuleItems = ModulesList.modules[currentModule].getModuleItems()
        var totalTrainingsInModule = 0
        for (i in 0 until position) {
            if (currentModuleItems[i] is ModuleTraining) totalTrainingsInModule++
        }
        return totalTrainingsInModule
    }

    override fun initTypeface() {
        tvMotivators.typeface = Fonts.Roboto.regular(this)
        tvTraining.typeface = Fonts.Roboto.regular(this)
        tvPassTheCourse.typeface = Fonts.Roboto.regular(this)
        tvReading.typeface = Fonts.Roboto.regular(this)
    }

    /**
     * Runs the matching action and then always defers to super for the return value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> openSettings()
            R.id.action_share -> share()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Inserts the https store URL for this package into the share_body_s template and offers it
     * through a chooser, with the app name as the subject.
     */
    private fun share() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val shareBody = getString(R.string.share_body_s)
        val url = GOOGLE_PLAY_PAGE_FULL + packageName
        val shareBodyText = String.format(shareBody, url)
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        intent.putExtra(Intent.EXTRA_TEXT, shareBodyText)
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)))
    }

    private fun openSettings() {
        startActivity(Intent(this@MainActivity, NotificationSettingsActivity::class.java))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_activity_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }


    /**
     * Only an in-app purchase whose sku is exactly "full_version" counts; a null purchase list is
     * treated as empty. A match marks the user as paid and hides the crown.
     */
    private fun checkInAppPurchases(): Boolean {
        val result = PurchaseController.queryPurchases(BillingClient.SkuType.INAPP)
        val purchases = result.purchasesList ?: listOf()
        val fullVersion = purchases.filter { it.sku == "full_version" }.toList()
        if (fullVersion.isNotEmpty()) {
            PurchaseController.setPay(true)
            findViewById<ImageView>(R.id.crown_btn)?.visibility = View.GONE
            return true
        }
        return false
    }

    /**
     * Any auto-renewing subscription counts, whatever its sku.
     */
    private fun checkSubsPurchases(): Boolean {
        val result = PurchaseController.queryPurchases(BillingClient.SkuType.SUBS)
        val purchases = result.purchasesList ?: listOf()
        val subs = purchases.filter { it.isAutoRenewing }.toList()
        return if (subs.isNotEmpty()) {
            PurchaseController.setPay(true)
            findViewById<ImageView>(R.id.crown_btn)?.visibility = View.GONE
            true
        } else {
            false
        }
    }

    /**
     * Only the setup result is used: purchase updates and disconnects are ignored, and nothing
     * retries after a disconnect.
     */
    private fun checkBilling() {
        PurchaseController.initBillingClient(
            object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(
                    responseCode: Int,
                    purchases: MutableList<Purchase>?
                ) {
                }
            }, object : BillingClientStateListener {
                override fun onBillingSetupFinished(responseCode: Int) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        // Clearing the paid flag first means it ends up true only if one of the
                        // two checks below finds a purchase; a setup result other than OK leaves
                        // the flag unchanged.
                        PurchaseController.setPay(false)
                        val inApps = checkInAppPurchases()
                        if (!inApps) checkSubsPurchases()
                    }
                }

                override fun onBillingServiceDisconnected() {}
            })
    }
}
