/*
 * Shows a two-tab pager of book lists and carries training-mode flags from its launching intent
 * into the book details screen it opens. onCreate reads the title, the target-activity key and the
 * training flags from intent extras into fields. openBookDetailsActivity copies those fields into
 * a new intent and starts the details screen for a result. If that screen returns
 * MODULE_TRAINING_RESULT, this activity hands the result and data to its own caller and finishes.
 * Other activity results and all permission results go to the public callbacks when they are set.
 */
package com.welrelio.reader.reader.ui.reading.library

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.library.adapters.LibraryPagerAdapter
import com.welrelio.reader.reader.util.Prefs
import kotterknife.bindView

class LibraryActivity : BaseActivity() {

    private val viewPager: ViewPager by bindView(R.id.library_pager)
    private val tabLayout: TabLayout by bindView(R.id.pager_tabs_layout)

    override fun initTypeface() {

    }

    override fun initListeners() {

    }

    private var courseTrainingDuration = 0
    private var isModuleTraining = false;
    private var isNeuralTraining = false;
    private var isSpeedReadingTraining = false;

    /**
     * Set from outside this class; stays null until assigned, so results that are not forwarded
     * reach only the base class.
     */
    var onActivityResultCallback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null

    var onPermissionResultCallback: ((requestCode: Int, permissions: Array<out String>, grantResults: IntArray) -> Unit)? = null

    override val showInterstitialAd: Boolean = false

    override fun initPresenter() {

    }

    private var keyActivityToOpen = 0;


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The title falls back to the string resource when the launching intent has no title
        // extra.
        val title = intent?.getStringExtra(KEY_TITLE) ?: getString(R.string.library_activity_title)
        setTitle(title)
        setUpIconVisibility(true)
        // This is -1 when the extra is absent, and is passed on unchanged to the details screen.
        keyActivityToOpen = intent?.getIntExtra(KEY_INTENT_ACTIVITY_TO_OPEN, -1) ?: -1
        // Only the presence of the extra counts, not its value: an extra set to false still turns
        // module mode on. The duration defaults to 22 when the flag is present but the duration
        // extra is missing.
        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
            courseTrainingDuration = intent.getIntExtra("TRAINING_DURATION_IN_MINUTES", 22)
        }
        if (intent.hasExtra("IS_NEURAL_TRAINING")) {
            isNeuralTraining = true
        }
        if (intent.hasExtra(KEY_SPEED_READING_TRAINING)) {
            isSpeedReadingTraining = true
        }
        prefs = Prefs.getInstance(this)

        val pagerAdapter = LibraryPagerAdapter(supportFragmentManager, baseContext)
        // The tabs take their labels from the adapter's getPageTitle, so they show "books" and
        // "fragments" once the adapter is attached below.
        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = pagerAdapter
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Clears every item on each preparation, so no menu items inherited from the base class
        // appear here.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)

    }

    /**
     * Forwards each training flag only when it is true, so the details screen receives the same
     * presence-based extras this activity got.
     */
    fun openBookDetailsActivity(book: Book) {
        val intent = Intent(this@LibraryActivity, BookDetailsActivity::class.java)
        intent.putExtra(KEY_BOOK, book)
        intent.putExtra(KEY_INTENT_ACTIVITY_TO_OPEN, keyActivityToOpen)
        if (isModuleTraining) {
            intent.putExtra("IS_MODULE_TRAINING", true)
            intent.putExtra("TRAINING_DURATION_IN_MINUTES", courseTrainingDuration)
        }

        if (isNeuralTraining) {
            intent.putExtra("IS_NEURAL_TRAINING", true)
        }

        if (isSpeedReadingTraining) {
            intent.putExtra(KEY_SPEED_READING_TRAINING, true)
        }
        startActivityForResult(intent, REQUEST_CODE_DETAILS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The callback runs before the base class handles the permission result.
        onPermissionResultCallback?.invoke(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("Activity", "Data :: $data")
        // Only the pair of this request code and MODULE_TRAINING_RESULT closes the library. For
        // example, the same result code arriving for a different request falls through to the
        // callback.
        if (requestCode == REQUEST_CODE_DETAILS && resultCode == BaseReadingTrainingActivity.MODULE_TRAINING_RESULT) {
            setResult(BaseReadingTrainingActivity.MODULE_TRAINING_RESULT, data)
            finish()
        } else {
            onActivityResultCallback?.invoke(requestCode, resultCode, data)
            super.onActivityResult(requestCode, resultCode, data)

        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_library
    }

    override val showBannerAd: Boolean
        get() = true

    companion object {

        /**
         * Tags the details launch so that its result can be recognised in onActivityResult.
         */
        private const val REQUEST_CODE_DETAILS = 208
        const val KEY_BOOK = "book"
        const val KEY_TITLE = "title"
        const val KEY_BOOK_TO_OPEN = "book_to_open"
        const val KEY_SPEED_READING_TRAINING = "speed_reading_training"
        const val KEY_INTENT_ACTIVITY_TO_OPEN = "next_activity"
    }

}
