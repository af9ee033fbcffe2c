/*
 * Lets the user pick a book from a tabbed library pager and carries a training setup through to
 * the book details screen. onCreate reads the title, the target-activity key and the module and
 * neural training flags from the launching intent into fields. openBookDetailsActivity later
 * copies those fields into the details intent. When the details screen returns
 * MODULE_TRAINING_RESULT, that result is relayed to this screen's caller and the screen finishes.
 * Other activity and permission results go first to the optional callback properties, then to the
 * base class.
 */
package com.welrelio.reader.reader.ui.component.speedReadingTraining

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
import com.welrelio.reader.reader.ui.reading.library.BookDetailsActivity
import com.welrelio.reader.reader.ui.reading.library.adapters.LibraryPagerAdapter
import com.welrelio.reader.reader.util.Prefs

import kotterknife.bindView

class SpeedReadingTrainingActivity : BaseActivity() {

    /**
     * onCreate overwrites this with the intent's extra, or -1 when the extra is absent.
     */
    private var keyActivityToOpen: Int = 0
    /**
     * Set by the extra's presence alone, so an extra holding false still sets this to true.
     */
    private var isModuleTraining: Boolean = false
    private var isNeuralTraining: Boolean = false
    /**
     * Read only when module training is on, and defaults to 22 when the duration extra is missing.
     */
    private var courseTrainingDuration: Int = 0

    /**
     * Whoever needs activity results assigns this; it receives every result except the relayed
     * module training result.
     */
    var onActivityResultCallback: Function3<Int, Int, Intent?, Unit>? = null
    var onPermissionResultCallback: Function3<Int, Array<String>?, IntArray?, Unit>? = null

    override val showInterstitialAd: Boolean = false

    override val showBannerAd: Boolean = true

    private val viewPager: ViewPager by bindView(R.id.library_pager)
    private val tabLayout: TabLayout by bindView(R.id.pager_tabs_layout)
    /**
     * Marks the details request so onActivityResult can tell its result apart from others.
     */
    private val REQUEST_CODE_DETAILS = 208

    override fun initPresenter() {
    }

    override fun initTypeface() {
    }

    override fun initListeners() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_library
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to the library title string when no title extra was passed.
        val title = intent?.getStringExtra(KEY_TITLE) ?: getString(R.string.library_activity_title)
        setTitle(title)
        setUpIconVisibility(true)
        keyActivityToOpen = intent?.getIntExtra(KEY_INTENT_ACTIVITY_TO_OPEN, -1) ?: -1
        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
            courseTrainingDuration = intent.getIntExtra("TRAINING_DURATION_IN_MINUTES", 22)
        }
        if (intent.hasExtra("IS_NEURAL_TRAINING")) {
            isNeuralTraining = true
        }
        // Assigns the inherited prefs field.
        prefs = Prefs.getInstance(this)
        val adapter = LibraryPagerAdapter(supportFragmentManager, baseContext)
        // Linking the tabs before the adapter exists is fine, because setupWithViewPager follows
        // adapter changes and builds the tabs once the adapter is set.
        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = adapter
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Removes every menu item, so this screen shows no options menu entries.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Copies only the flags that are set. For example, a launch with IS_MODULE_TRAINING and no
     * duration forwards true and 22.
     */
    fun openBookDetailsActivity(book: Book) {
        val intent = Intent(this, BookDetailsActivity::class.java).apply {
            putExtra(KEY_BOOK, book)
            putExtra(KEY_INTENT_ACTIVITY_TO_OPEN, keyActivityToOpen)
            if (isModuleTraining) {
                putExtra("IS_MODULE_TRAINING", true)
                putExtra("TRAINING_DURATION_IN_MINUTES", courseTrainingDuration)
            }
            if (isNeuralTraining) {
                putExtra("IS_NEURAL_TRAINING", true)
            }
        }
        startActivityForResult(intent, REQUEST_CODE_DETAILS)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The callback sees permission results before the base class handles them.
        onPermissionResultCallback?.invoke(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("Activity","Data :: $data")
        // Pass the module training result from the details screen straight back to the caller
        if (requestCode == REQUEST_CODE_DETAILS && resultCode == BaseReadingTrainingActivity.MODULE_TRAINING_RESULT) {
            setResult(BaseReadingTrainingActivity.MODULE_TRAINING_RESULT, data)
            // Finishing here skips both the callback and the base class for this result.
            this.finish()
            return
        }
        // Reached for every result other than the relayed module training result.
        onActivityResultCallback?.invoke(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * The same literals are used in TrainingListActivity.getReadingTrainingIntent.
         */
        const val KEY_INTENT_ACTIVITY_TO_OPEN = "next_activity"
        const val KEY_TITLE = "title"
        const val KEY_SPEED_READING_TRAINING = "speed_reading_training"
        const val KEY_BOOK = "book"
        const val KEY_BOOK_TO_OPEN = "book_to_open"
    }
}
