/*
 * Shows the metadata of a Book passed in the launching Intent. When the start button is pressed,
 * it opens a reading or training activity chosen by the "next_activity" integer extra. onCreate
 * reads flags from the incoming Intent (module training with its duration, neural training, speed
 * reading) and keeps them in fields, and the click handler copies them onto the outgoing Intent.
 * The promo buttons delegate to the injected PromoPresenter, which calls back through the
 * PromoView methods here to show promo controls, hide the start button or disable buying.
 * Module-training and end-of-book results from the launched activity are passed up by finishing
 * this screen with the same result code.
 */
package com.welrelio.reader.reader.ui.reading.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.core.content.ContextCompat
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.presentation.PromoPresenter
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.fastReading.FastReadingActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.mirroredWords.MirroredWordsReadingActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.noVowels.NoVowelsReadingActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.reading3D.StereoReadingActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.riddanceOfPronouncing.RiddanceOfPronouncingReadingActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.shootingReading.ShootingReadingActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.shuffledLetters.ShuffledLettersReadingActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.sightField.SightFieldReadingActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.stormMethod.StormMethodReadingActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingActivity
import com.welrelio.reader.reader.util.BitmapHelper
import kotlinx.android.synthetic.main.activity_book_details.*
import org.koin.android.ext.android.inject

class BookDetailsActivity : BaseActivity(), PromoPresenter.PromoView {

    private val presenter: PromoPresenter by inject()
    private lateinit var book: Book
    /**
     * Holds -1 when the extra is absent; -1 and any other unmatched value open ReadingActivity.
     */
    private var keyActivityToOpen: Int = 0

    private var isSpeedReadingTraining = false

    /**
     * Set only when the Intent carries IS_MODULE_TRAINING. The duration falls back to 22 minutes
     * if that extra is missing.
     */
    private var isModuleTraining = false
    private var courseTrainingDuration = 0

    private var isNeuralTraining = false

    override val currentBook: Book get() =
        book

    override fun getLayoutId(): Int =
        R.layout.activity_book_details

    override val showInterstitialAd = false
    override val showBannerAd = true

    override val activity: Activity get() =
        this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.attach(this)

        // The launching Intent must carry a Book under "book", or this cast throws before anything
        // is displayed.
        book = intent?.getSerializableExtra("book") as Book

        title = book.title ?: "Book"
        keyActivityToOpen = intent?.getIntExtra("next_activity", -1) ?: -1

        setUpIconVisibility(true)

        presenter.isPromoBookArg = intent.getBooleanExtra("PROMO_BOOK_KEY", false)

        btnPromoRead.setOnClickListener { presenter.onPromoReadClick() }
        btnPromoBuy.setOnClickListener { presenter.onPromoBuyClick() }

        // Module training takes precedence: if both extras are present, isNeuralTraining stays
        // false.
        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
            courseTrainingDuration =
                intent.getIntExtra("TRAINING_DURATION_IN_MINUTES", 22)
        } else if (intent.hasExtra("IS_NEURAL_TRAINING")) {
            isNeuralTraining = true
        }

        if (intent.hasExtra("speed_reading_training")) isSpeedReadingTraining = true

        displayBookInfo(book)
    }

    private fun displayBookInfo(book: Book?) {

        // When a field is null, hideView collapses its container and returns an empty string,
        // which then becomes the label text.
        book_title.text = book?.title
            ?: book_title_container.hideView()

        book_author.text = book?.author
            ?: book_author_container.hideView()

        book_language.text = book?.language
            ?: book_language_container.hideView()

        // The converted file path is preferred; filePath is used only when it is null.
        book_path.text = book?.convertedFilePath
            ?: book?.filePath
                    ?: book_path_container.hideView()

        // Cover bytes are decoded at a 150 by 200 target size. Without bytes, the image view keeps
        // whatever the layout gives it.
        book?.coverAsBytes?.let { imageAsByteArray ->
            val bitmap = BitmapHelper
                .decodeBitmapFromByteArray(imageAsByteArray, 150, 200)
            book_cover.setImageBitmap(bitmap)
        }
    }

    private fun View.hideView(): String {
        this.visibility = View.GONE
        return ""
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Existing items are removed before the superclass prepares the menu, so only what it adds
        // back remains.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun initListeners() {
        btnStart.setOnClickListener {
            val intent = getNextActivityIntent()
            intent.putExtra("book", book)

            // Forwards the flags captured in onCreate so the training activity knows the context
            // it was started in.
            if (isModuleTraining) {
                intent.putExtra("IS_MODULE_TRAINING", true)
                intent.putExtra("TRAINING_DURATION_IN_MINUTES", courseTrainingDuration)
            }

            if (isNeuralTraining) {
                intent.putExtra("IS_NEURAL_TRAINING", true)
            }

            // Started for a result so that onActivityResult can relay completion back to this
            // screen's caller.
            startActivityForResult(intent, REQUEST_CODE_TRAINING)
        }
    }

    private fun getNextActivityIntent(): Intent {
        // For example, a key of 5 opens SightFieldReadingActivity, while 0, -1 or 10 fall through
        // to ReadingActivity.
        val nextActivityClass = when (keyActivityToOpen) {
            1 -> NoVowelsReadingActivity::class.java
            2 -> ShootingReadingActivity::class.java
            3 -> ShuffledLettersReadingActivity::class.java
            4 -> MirroredWordsReadingActivity::class.java
            5 -> SightFieldReadingActivity::class.java
            6 -> StormMethodReadingActivity::class.java
            7 -> RiddanceOfPronouncingReadingActivity::class.java
            8 -> StereoReadingActivity::class.java
            9 -> FastReadingActivity::class.java
            else -> ReadingActivity::class.java
        }
        return Intent(this, nextActivityClass)
            .also { if (isSpeedReadingTraining) it.putExtra("speed_reading_training", true) }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The module result is passed on together with its data Intent.
        if (requestCode == REQUEST_CODE_TRAINING && resultCode == BaseReadingTrainingActivity.MODULE_TRAINING_RESULT) {
            setResult(BaseReadingTrainingActivity.MODULE_TRAINING_RESULT, data)
            finish()
        }

        // This check does not test the request code, so any END_OF_BOOK result finishes this
        // screen with that code and no data.
        if (resultCode == BaseReadingTrainingActivity.RESULT_END_OF_BOOK) {
            setResult(BaseReadingTrainingActivity.RESULT_END_OF_BOOK)
            finish()
        }
    }

    override fun initPresenter() {}

    override fun initTypeface() {}

    override fun showPromoControls() {
        btnPromoRead.visibility = View.VISIBLE
        btnPromoBuy.visibility = View.VISIBLE
    }

    override fun hideCommonWidgets() {
        btnStart.visibility = View.GONE
    }

    override fun disableBuyControl() {
        btnPromoBuy.isEnabled = false
        tvPromoBuy.setTextColor(ContextCompat.getColor(this, R.color.colorGrey))
    }

    /**
     * Detaching matches the attach call in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    private companion object {
        /**
         * Identifies the launch of the training activity in onActivityResult.
         */
        const val REQUEST_CODE_TRAINING = 209
    }
}
