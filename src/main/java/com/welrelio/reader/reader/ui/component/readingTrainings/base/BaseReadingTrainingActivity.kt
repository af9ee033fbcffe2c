/*
 * Runs a timed reading training over one book. It loads the book on a background task, splits it
 * into pages and shows them in a paged list, and it maps taps, the navigation bar and a training
 * timer onto the current reading mode. onCreate reads the intent flags and picks the timer.
 * updateView then sets the font, rebuilds the list and starts PrepareBookTask, whose callback
 * fills the adapter, restores progress and calls onBookRetrieved. The timer is paused while
 * loading, while exit or end-of-book dialogs are open and during onPause. Its time-up callback
 * sends module, neural and plain trainings to different finishing paths. Reading progress is saved
 * at a throttled rate to prefs or the database.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.base

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.controllers.PurchaseController
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.repositories.entities.CourseTrainingVisit
import com.welrelio.reader.reader.repositories.entities.NeuralStep
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.neuralAccelerator.neuralResult.NeuralResultActivity
import com.welrelio.reader.reader.ui.component.training.dialog.OrganizerDialog
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity
import com.welrelio.reader.reader.ui.reading.reading.adapters.ReadingAdapter
import com.welrelio.reader.reader.ui.reading.reading.dialogs.ChapterChooserDialog
import com.welrelio.reader.reader.ui.reading.reading.dialogs.ModeChooserDialog
import com.welrelio.reader.reader.ui.reading.reading.dialogs.PageChooserDialog
import com.welrelio.reader.reader.ui.reading.reading.helpers.BookParser
import com.welrelio.reader.reader.ui.reading.reading.helpers.GestureListener
import com.welrelio.reader.reader.ui.reading.reading.helpers.PageSplitter
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook
import com.welrelio.reader.reader.ui.reading.reading.helpers.timers.CourseTrainingVisitTimer
import com.welrelio.reader.reader.ui.reading.reading.helpers.timers.NeuralTrainingTimer
import com.welrelio.reader.reader.ui.reading.reading.helpers.timers.PlainTrainingVisitTimer
import com.welrelio.reader.reader.ui.reading.reading.helpers.timers.TrainingTimer
import com.welrelio.reader.reader.ui.reading.reading.interfaces.TapListener
import com.welrelio.reader.reader.util.Prefs

import kotlinx.android.synthetic.main.activity_library_reading.*

import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition
import ninja.sakib.pultusorm.core.PultusORMUpdater

import org.koin.android.ext.android.inject

/**
 * Subclasses supply the strings, ids, text modification and button flags below. It implements
 * TapListener so that the GestureListener attached in initListView can call the tap handlers.
 */
abstract class BaseReadingTrainingActivity : BaseActivity(), TapListener {

    /**
     * String resource id for the title; it is sent as "title_string_id" to the statistic and
     * completed screens.
     */
    abstract val titleStringId: Int

    /**
     * String resource id shown in the info dialog and sent as "info_string_id" to the follow-up
     * screens.
     */
    abstract val infoStringId: Int

    /**
     * Only passed to the completed screen as the "time_spent" extra.
     */
    abstract val maxTrainingHours: Int

    /**
     * Key for the auto-reading speed kept in prefs, and sent as "training_id" to the statistic
     * screen.
     */
    abstract val trainingId: Int

    private val bookParser: BookParser by inject()

    /**
     * Runs on the worker thread inside PrepareBookTask, on the parsed book before it is split into
     * pages, so its changes reach the final page layout.
     */
    abstract val textModification: (ReadingBook) -> (Unit)

    /**
     * Controls the first menu item and whether the mode chooser opens after each load.
     */
    abstract val showReadingModesBtn: Boolean

    /**
     * Shows or hides true_sight_btn in initListeners.
     */
    abstract val showTrueSightModesBtn: Boolean

    override fun getLayoutId(): Int
        = R.layout.activity_library_reading

    override val showInterstitialAd: Boolean = true

    final override var showBannerAd = false
        private set

    /**
     * Null until onCreate picks the implementation, so every use goes through a safe call.
     */
    private var trainingTimer: TrainingTimer? = null
    protected var isTrueSightModeEnabled = false
    /**
     * Holds one of the four READING_MODE_* constants from the companion object.
     */
    protected var currentMode = READING_MODE_STREAM_MANUAL
    /**
     * Wall-clock milliseconds of the last save, used by the 500 ms throttle in saveProgress.
     */
    private var lastSaveTime: Long = 0
    /**
     * True while PrepareBookTask runs; onResume then skips resuming the timer.
     */
    private var bookIsRetrieving = false

    private var book = Book()
    private var orm: PultusORM? = null

    /**
     * Layout-manager state captured when true sight is toggled. It is handed to
     * initAndRestoreProgress once, then cleared.
     */
    private var lastState: Parcelable? = null
    protected var navigationIsVisible = false
    protected var readingBook = ReadingBook()
    /**
     * Cleared by the first true sight toggle, so reloading for that toggle does not pop the mode
     * chooser again.
     */
    private var showReadingModesDialog = true

    /** Module Training duration, in minutes */
    private var courseTrainingDurationMinutes: Int = 0

    /**
     * Set from intent extras in onCreate, and at most one of the two is true; both false means a
     * plain training.
     */
    protected var isModuleTraining = false
    protected var isNeuralTraining = false

    /**
     * Organizer dialog, built on first use by getDialog and reused afterwards.
     */
    private var dialog: AlertDialog? = null
    /**
     * Set while the exit confirmation is up so that onBackPressed ignores further presses;
     * onExitDialogDismiss clears it.
     */
    var exitDialogIsOpen = false

    /**
     * Sets navigationIsVisible to true first so that the toggle that follows always hides the
     * navigation. Fast mode re-scrolls to the current page, and every other mode stops the
     * highlighter. Only manual stream resumes the timer here; auto stream relies on the auto
     * reader state listener.
     */
    private val onReadingModeChangeCallback: (mode: Int) -> Unit = { newMode ->
        currentMode = newMode
        navigationIsVisible = true
        toggleNavigationView()

        if (currentMode == READING_MODE_FAST) reading_list_View.scrollToPage(reading_list_View.currentPage)
        else reading_list_View.stopHighlighter()

        if (currentMode == READING_MODE_STREAM_MANUAL) resumeTimer()
    }

    /**
     * Ties the timer to the auto reader: it runs while the auto reader is active and is paused
     * when it stops.
     */
    private val onAutoReaderStateChangeListener: ((Boolean) -> Unit) = {
        if (it) resumeTimer()
        else pauseTimer()
    }

    /**
     * Passed to whichever timer onCreate builds, and fires when that timer runs out.
     */
    private val onTimeUpCallback: (() -> Unit) = {
        openTrainingCompletedScreen()
    }

    override fun initPresenter() {
    }

    override fun initTypeface() {
    }

    private val onBookEndCallback: (() -> Unit) = {
        onBookFinish()
    }

    /**
     * Built at construction time so that reaching the end of the book routes to onBookFinish.
     */
    protected val adapter = ReadingAdapter(onBookEndCallback)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent must carry a Book under "book"; the non-null cast throws otherwise.
        book = intent?.getSerializableExtra("book") as Book
        prefs = Prefs.getInstance(this)
        Log.d("Book", "Progress :: ${book.progress}")

        // The module flag is checked first, so it wins if both extras are present; a missing
        // duration falls back to 33 minutes.
        if (intent.hasExtra("IS_MODULE_TRAINING")) {
            isModuleTraining = true
            isNeuralTraining = false
            courseTrainingDurationMinutes = intent.getIntExtra(TRAINING_DURATION_IN_MINUTES, 33)
        } else if (intent.hasExtra("IS_NEURAL_TRAINING")) {
            isModuleTraining = false
            isNeuralTraining = true
        }

        setToolbarTitle()
        setUpIconVisibility(true)

        orm = (application as App).dbInstance

        // For example, an intent with IS_NEURAL_TRAINING and no module extra gets a
        // NeuralTrainingTimer.
        trainingTimer = when {
            isModuleTraining -> CourseTrainingVisitTimer(this, courseTrainingDurationMinutes, onTimeUpCallback)
            isNeuralTraining -> NeuralTrainingTimer(this, onTimeUpCallback)
            else -> PlainTrainingVisitTimer(this, onTimeUpCallback)
        }

        // Starts the first book load.
        updateView()
    }

    private fun setToolbarTitle() {
        // The toolbar starts hidden and only appears together with the navigation container in
        // toggleNavigationView.
        toolbar.visibility = View.GONE
        txt_toolbar_title.maxLines = 1
        txt_toolbar_title.text = book.title
        txt_toolbar_title.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Called at creation, after a settings change, on a true sight toggle and on refresh results.
     * Each call rebuilds the list and prepares the book again from scratch. Open navigation is
     * hidden first.
     */
    protected open fun updateView() {
        top_navigation_training_timer.visibility = View.VISIBLE
        if (navigationIsVisible) toggleNavigationView()

        val fontSize = getFontSize()
        // imitation_page_tv is the view handed to PageSplitter, so it gets the same text size as
        // the adapter.
        imitation_page_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        adapter.saveFontSize(fontSize)

        initListView()
        retrieveBook()
    }

    protected open fun getFontSize(): Float {
        val fontSize = prefs?.fontSize ?: -1f
        Log.d("Activity", "Font size :: ${if (fontSize != -1f) 12f + 2 * fontSize else 18f}" +
                ", saved size :: $fontSize")
        // The stored size is the index of the chosen size in the settings list "12".."30" (steps of
        // 2sp), and -1 means nothing is stored: a stored 4 gives 20sp, no value gives 18sp.
        return if (fontSize != -1f) 12f + 2 * fontSize else 18f
    }

    protected open fun initListView() {
        reading_list_View.layoutManager = LinearLayoutManager(this)
        reading_list_View.adapter = adapter

        // Posted so the gesture detector is attached after the list is in place. The touch
        // listener consumes events unless the mode is manual stream with navigation hidden, which
        // is the only case where finger scrolling reaches the list.
        reading_list_View.post {
            val tapListener = GestureDetector(this, GestureListener(reading_list_View, this))
            reading_list_View.setOnTouchListener { _, event ->
                tapListener.onTouchEvent(event)
                currentMode != READING_MODE_STREAM_MANUAL || navigationIsVisible
            }
        }

        // Every page change refreshes the labels, and through updateNavigationItems it also
        // triggers a throttled progress save.
        reading_list_View.setOnPageChangeListener {
            updateNavigationItems()
        }

        reading_list_View.setOnReadingSpeedChangeListener {
            showScrollSpeed()
        }

        reading_list_View.setOnSpeedViolationListener {
            onSpeedViolation()
        }

        reading_list_View.setOnAutoReaderStateChangeListener {
            onAutoReaderStateChangeListener.invoke(it)
        }
    }

    /**
     * Only unpaid users are stopped. Calling onPause halts the timer, scrolling and highlighter
     * and forces a save before the dialog opens.
     */
    private fun onSpeedViolation() {
        if (!PurchaseController.isPayed()) {
            onPause()
            showMoneyMakerDialog()
        }
    }

    /**
     * Reads the database from the application on each call, unlike the orm field cached in
     * onCreate.
     */
    fun getOrm(): PultusORM = (application as App).dbInstance

    /**
     * Pauses the timer and shows loading before the background work. The task is posted to the
     * list so that it starts after the messages already queued for that view.
     */
    private fun retrieveBook() {
        bookIsRetrieving = true
        pauseTimer()

        showLoading()
        reading_list_View.post {
            PrepareBookTask(book, getPageSplitter(), bookParser, textModification) {
                readingBook = it
                // Uses the speed last stored for this training, or 100 when prefs is null.
                val defSpeed = prefs?.getAutoReadingSpeed(trainingId) ?: 100
                adapter.update(readingBook.pages)
                // Restores position from the saved percentage, or from lastState after a true
                // sight toggle.
                reading_list_View.initAndRestoreProgress(book.progress, defSpeed, readingBook, lastState)
                lastState = null

                if (showReadingModesBtn && showReadingModesDialog)
                    ModeChooserDialog.openDialog(this,
                            currentMode,
                            true, onReadingModeChangeCallback)

                // Cleared before onBookRetrieved because that calls onResume, which would
                // otherwise skip starting the timer.
                bookIsRetrieving = false
                onBookRetrieved()

            }.execute()
        }
    }

    /**
     * Calls onResume directly so the timer starts according to the current mode once pages exist.
     */
    protected open fun onBookRetrieved() {
        initSeekBar()
        hideLoading()
        onResume()

        reading_list_View.post {
            updateNavigationItems()
        }
    }

    protected open fun getPageSplitter() = PageSplitter(imitation_page_tv)

    private fun initSeekBar() {
        // The seek bar runs over page indexes; 10 pages give a range of 0..9.
        navigation_seek_bar.max = readingBook.pages.size - 1
    }

    protected fun updateNavigationItems() {
        updateNavigationItems(reading_list_View.currentPage)
    }

    /**
     * Labels are 1-based: index 4 of 10 pages shows "5 / 10".
     */
    private fun updateNavigationItems(currentPage: Int) {
        Log.d("BaseReading", "updateNavigationItems(), currentPage :: $currentPage, " +
                "pageSize :: ${reading_list_View.pagesSize}")
        "${currentPage + 1} / ${reading_list_View.pagesSize}".also {
            top_navigation_page_tv.text = it
            navigation_page_tv.text = it
            navigation_seek_bar.progress = currentPage
        }
        navigation_chapter_tv.text = readingBook.findChapterByPage(currentPage)
        showScrollSpeed()
        // Throttled save; it is skipped if the last save was under 500 ms ago.
        saveProgress()
    }

    override fun initListeners() {
        navigation_arrow_left.setOnClickListener {
            reading_list_View.showPrevPage()
        }

        navigation_arrow_right.setOnClickListener {
            reading_list_View.showNextPage()
        }

        navigation_page_tv.setOnClickListener {
            with(reading_list_View) {
                // The chooser reports a 1-based page number, so it is turned back into an index
                // with -1.
                PageChooserDialog.openDialog(this@BaseReadingTrainingActivity, pagesSize, currentPage) {
                    Log.d("Activity", "Choosed page :: $it")
                    reading_list_View.scrollToPage(it - 1)
                }
            }
        }

        navigation_chapter_tv.setOnClickListener {
            ChapterChooserDialog.openDialog(this, readingBook.chapters) {
                reading_list_View.scrollToPage(readingBook.findPageByChapterId(it.chapterId))
            }
        }

        // Dragging updates the labels and currentScrollPage live, but the list only scrolls when
        // the touch is released.
        navigation_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                readingBook.currentScrollPage = progress
                updateNavigationItems(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                reading_list_View.scrollToPage(seekBar.progress)
            }
        })

        true_sight_btn.visibility = if (showTrueSightModesBtn) View.VISIBLE else View.GONE

        true_sight_btn.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                if (isTrueSightModeEnabled) R.drawable.ic_on else R.drawable.ic_off
            )
        )

        true_sight_btn.setOnClickListener { onTrueSightBtnClick() }
    }

    /**
     * Taps are ignored while navigation is open. A left tap goes back a page in usual mode and
     * lowers the speed in fast and auto stream; manual stream does nothing.
     */
    override fun onLeftTap() {
        if (navigationIsVisible) return
        when (currentMode) {
            READING_MODE_USUAL -> reading_list_View.showPrevPage()
            READING_MODE_FAST -> reading_list_View.decreaseSpeed()
            READING_MODE_STREAM_AUTO -> reading_list_View.decreaseSpeed()
        }
    }

    /**
     * Mirrors onLeftTap: next page in usual mode, higher speed in fast and auto stream.
     */
    override fun onRightTap() {
        if (navigationIsVisible) return
        when (currentMode) {
            READING_MODE_USUAL -> reading_list_View.showNextPage()
            READING_MODE_FAST -> reading_list_View.increaseSpeed()
            READING_MODE_STREAM_AUTO -> reading_list_View.increaseSpeed()
        }
    }

    /**
     * Starts or pauses the highlighter in fast mode and the auto scroll in auto stream; the other
     * modes ignore it.
     */
    override fun onCenterTap() {
        if (navigationIsVisible) return
        when (currentMode) {
            READING_MODE_FAST -> reading_list_View.startOrPauseHighlighter()
            READING_MODE_STREAM_AUTO -> reading_list_View.startOrPauseAutoScroll()
        }
    }

    /**
     * Unlike the single taps, this works while navigation is open. It stops motion first, then
     * toggles navigation, which also refreshes the labels.
     */
    override fun onDoubleTap() {
        when (currentMode) {
            READING_MODE_FAST -> reading_list_View.stopHighlighter()
            READING_MODE_STREAM_AUTO -> reading_list_View.pauseAutoScroll()
        }

        updateNavigationItems()
        toggleNavigationView()
    }

    /**
     * Fast and auto stream show the auto speed and store it under trainingId, which becomes
     * defSpeed on the next load. Manual stream shows the manual speed without storing it. Usual
     * mode hides the label with INVISIBLE, so it keeps its space.
     */
    private fun showScrollSpeed() {
        when (currentMode) {
            READING_MODE_FAST,
            READING_MODE_STREAM_AUTO -> {
                top_navigation_speed_tv.visibility = View.VISIBLE
                getString(R.string.reading_navigation_speed_s).also {
                    val speed = String.format(it, reading_list_View.autoReadingSpeed)
                    top_navigation_speed_tv.text = speed

                    prefs?.setAutoReadingSpeed(trainingId, reading_list_View.autoReadingSpeed)
                }
            }

            READING_MODE_STREAM_MANUAL -> {
                top_navigation_speed_tv.visibility = View.VISIBLE
                val text = String.format(getString(R.string.reading_navigation_speed_s),
                        reading_list_View.manualReadingSpeed)
                top_navigation_speed_tv.text = text

                Log.d("Reader", "Manual speed :: $text")
            }

            else -> {
                top_navigation_speed_tv.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The visibilities are set from the old flag before it flips, so the toolbar and navigation
     * container always appear and disappear together.
     */
    protected fun toggleNavigationView() {
        toolbar.visibility = if (navigationIsVisible) View.GONE else View.VISIBLE
        navigation_container.visibility = if (!navigationIsVisible) View.VISIBLE else View.GONE
        navigationIsVisible = !navigationIsVisible
        updateNavigationItems()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(R.menu.reading_trainings_menu, menu)
        // Item 0 of reading_trainings_menu follows showReadingModesBtn.
        menu?.getItem(0)?.isVisible = showReadingModesBtn

        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> onBackPressed()

            // Passes !isNeuralTraining as the third argument, where the dialog opened after
            // loading passes true.
            item.itemId == R.id.action_modes -> {
                ModeChooserDialog.openDialog(
                        this,
                        currentMode,
                        !isNeuralTraining,
                        onReadingModeChangeCallback)
            }

            item.itemId == R.id.action_info -> onMenuInfoClick()

            item.itemId == R.id.action_settings -> onMenuSettingsClick()
        }
        return super.onOptionsItemSelected(item)
    }

    abstract fun onMenuSettingsClick()

    /**
     * Saves the list position and progress, then reloads the book through updateView. Position
     * comes back from lastState, and the mode chooser is not reopened.
     */
    private fun onTrueSightBtnClick() {
        isTrueSightModeEnabled = !isTrueSightModeEnabled
        showReadingModesDialog = false

        lastState = reading_list_View.layoutManager?.onSaveInstanceState()

        true_sight_btn.setImageDrawable(
                ContextCompat.getDrawable(this,
                        if (isTrueSightModeEnabled) R.drawable.ic_on else R.drawable.ic_off)
        )

        reading_list_View.also {
            saveProgress()
        }

        updateView()
    }

    protected fun onMenuInfoClick() {
        showInfoDialog(getString(infoStringId)).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("Activity", "onActivityResult, reqCode :: $requestCode, resCode :: $resultCode")
        when {
            // Reloads only on RESULT_OK with a font_size other than -1. When data is null,
            // fontSize is null, which is not -1, so the reload still happens.
            requestCode == ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS -> {
                if (resultCode != RESULT_OK) return

                val fontSize: Int? = data?.extras?.getInt("font_size", -1)
                if (fontSize == -1) return

                updateView()
            }

            // RESULT_REFRESH starts the reading again; any other result closes this screen too.
            requestCode == REQUEST_CODE_STATISTIC || requestCode == REQUEST_CODE_TRAINING_COMPLETED -> {
                when (resultCode) {
                    RESULT_REFRESH -> updateView()
                    else -> finish()
                }
            }

            // A refresh resets the timer and reloads the book; any other result returns
            // MODULE_TRAINING_RESULT and finishes.
            requestCode == NeuralResultActivity.REQUEST_CODE -> {
                if (resultCode == NeuralResultActivity.RESULT_CODE_REFRESH) {
                    trainingTimer?.resetTimer()
                    updateView()
                } else {
                    setResult(MODULE_TRAINING_RESULT)
                    finish()
                }
            }
        }
    }

    /**
     * While loading, only the platform callback runs. Afterwards the timer resumes in manual
     * stream and usual modes, or whenever auto scroll is in progress.
     */
    override fun onResume() {
        if (bookIsRetrieving) {
            super.onResume()
            return
        }

        if (currentMode == READING_MODE_STREAM_MANUAL || currentMode == READING_MODE_USUAL) resumeTimer()
        if (reading_list_View.isAutoScrollInProcess) resumeTimer()
        super.onResume()
    }

    override fun onPause() {
        // Stops the timer and keeps its progress, halts motion, then forces a save that bypasses
        // the 500 ms throttle.
        trainingTimer?.stopAndSaveProgress()
        reading_list_View.pauseAutoScroll()
        reading_list_View.pauseHighlighter()
        saveProgress(true)

        super.onPause()
    }

    private fun saveProgress(force: Boolean = false) {
        if (reading_list_View.pagesSize < 1) Log.d("Save", "Cant save coz of scrollPages :: ${reading_list_View.pagesSize}")
        // Saves at most once every 500 ms unless forced (onPause), and never from the first page
        // (index 0) or from an index past the parsed pages, so a not-yet-laid-out list cannot
        // overwrite stored progress.
        val canBeSaved = (force || System.currentTimeMillis() - lastSaveTime >= 500) &&
                reading_list_View.currentPage >= 1 &&
                reading_list_View.currentPage < readingBook.pages.size

        if (canBeSaved) {
            lastSaveTime = System.currentTimeMillis()
            // A percentage of the next page index: index 49 of 200 pages gives 50 * 100 / 200 =
            // 25.0.
            book.progress = (reading_list_View.currentPage + 1).toFloat() * 100 / reading_list_View.pagesSize
            Log.d("Save", "Save progress :: ${book.progress}, book Id :: ${book.id}, book type :: ${book.type}")
            // Books of type "assets" keep progress in prefs by id; others update the progress
            // column of the Book row with the same id.
            when (book.type) {
                "assets" -> prefs?.setFragmentProgress(book.id, book.progress)
                else -> {
                    val where = PultusORMCondition.Builder().eq("id", book.id).build()
                    orm?.update(Book(), PultusORMUpdater.Builder()
                            .condition(where)
                            .set("progress", book.progress)
                            .build())
                }
            }
        }
    }

    /**
     * Does not call super, so back never closes the screen directly. It pauses everything and
     * opens the organizer dialog, and it is ignored while exitDialogIsOpen is set.
     */
    override fun onBackPressed() {
        if (exitDialogIsOpen) return

        reading_list_View.pauseAutoScroll()
        reading_list_View.stopHighlighter()
        trainingTimer?.pause()

        onExitDialogOpen()
        showOrganizerDialog()
    }

    private fun showOrganizerDialog() {
        // A press while the organizer is already showing is treated as a dismissal, which resumes
        // the timer.
        if (!getDialog().isShowing) {
            getDialog().show()
        } else onExitDialogDismiss()
    }

    /**
     * Empty hook that subclasses can override to react before the organizer dialog opens.
     */
    protected open fun onExitDialogOpen() {

    }

    private fun getDialog() = dialog ?: initDialog().also { dialog = it }
    /**
     * The callbacks cover info, settings, an unused null slot, dismissal and exit. The info dialog
     * resumes the timer when it is dismissed.
     */
    private fun initDialog() = OrganizerDialog.initDialog(
            this,
            { showInfoDialog(getString(infoStringId)).apply { setOnDismissListener { onExitDialogDismiss() } }.show() },
            { onMenuSettingsClick() },
            null,
            { onExitDialogDismiss() },
            { showExitDialog() }
    )

    /**
     * The message has an optional first block with the average manual speed, present only in
     * manual stream, followed by the elapsed duration and the exit question. The green and bold
     * spans cover only that speed block; when it is empty they are zero-length.
     */
    private fun showExitDialog() {
        var titleAndCharSpeeds = ""

        if (currentMode == READING_MODE_STREAM_MANUAL) {
            titleAndCharSpeeds = getString(R.string.reading_navigation_speed_s).format(
                    reading_list_View.avgManualReadingSpeed) + "\n\n"
        }

        var titleAndTime = getString(R.string.reading_training_duration_label)
                .plus("\n").plus(trainingTimer?.getCurrentDuration())

        titleAndTime += "\n\n" + getString(R.string.dialog_exit_question)

        val spannableText = SpannableStringBuilder("$titleAndCharSpeeds$titleAndTime")
        val green = ForegroundColorSpan(Color.rgb(46, 204, 113))
        val bold = StyleSpan(Typeface.BOLD)
        spannableText.apply {
            setSpan(green, 0, titleAndCharSpeeds.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            setSpan(bold, 0, titleAndCharSpeeds.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }

        // Set before showing so that back presses are ignored while the dialog is up.
        exitDialogIsOpen = true
        AlertDialog.Builder(this)
                .setTitle(R.string.dialog_exit_title)
                .setMessage(spannableText)
                .setNegativeButton(R.string.dialog_action_cancel) { dialog, _ ->
                    dialog.dismiss()
                    onExitDialogDismiss()
                }.setCancelable(false)
                .setPositiveButton(R.string.dialog_exit_title) { dialog, _ ->
                    dialog.dismiss()
                    onExitClick()
                }
                .apply {
                    // Dismiss listeners need API 17; below that, only the cancel button resumes
                    // the timer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        setOnDismissListener { onExitDialogDismiss() }
                }.show()
    }

    protected open fun onExitDialogDismiss() {
        exitDialogIsOpen = false
        resumeTimer()
    }

    protected fun resumeTimer() {
        trainingTimer?.startOrResume()
    }

    protected fun pauseTimer() {
        trainingTimer?.pause()
    }

    /**
     * Module and neural trainings just finish. A plain training opens the statistic screen, whose
     * result is handled in onActivityResult.
     */
    private fun onExitClick() {
        if (isNeuralTraining || isModuleTraining) {
            finish()
            return
        }
        Intent(this, ReadingTrainingStatisticActivity::class.java).also {
            it.putExtra("training_id", trainingId)
            it.putExtra("info_string_id", infoStringId)
            it.putExtra("title_string_id", titleStringId)
            startActivityForResult(it, REQUEST_CODE_STATISTIC)
        }
    }

    /**
     * A module training calls orm.delete with a new CourseTrainingVisit and returns the duration
     * in minutes as TRAINING_RESULT_AS_INT. A neural training resets the stored step to -1 when it
     * is 9 or more, marks the accelerator finished and opens NeuralResultActivity. A plain
     * training opens the completed screen.
     */
    private fun openTrainingCompletedScreen() {
        if (isModuleTraining) {
            orm?.delete(CourseTrainingVisit())
            setResult(MODULE_TRAINING_RESULT, Intent().also {
                it.putExtra("TRAINING_RESULT_AS_INT", courseTrainingDurationMinutes)
            })
            finish()
        } else if (isNeuralTraining) {
            if ((prefs?.courseNeuralStep ?: 0) >= 9) {
                prefs?.saveCourseNeuralStep(-1)
            }
            orm?.delete(NeuralStep())
            prefs?.setNeuralAcceleratorIsFinished(true)
            Intent(this, NeuralResultActivity::class.java).also {
                it.putExtra(NeuralResultActivity.TYPE, 5)
                it.putExtra(NeuralResultActivity.CURRENT, 0)
                startActivityForResult(it, NeuralResultActivity.REQUEST_CODE)
            }
        } else {
            Intent(this, ReadingTrainingCompletedActivity::class.java).also {
                it.putExtra("time_spent", maxTrainingHours)
                it.putExtra("info_string_id", infoStringId)
                it.putExtra("title_string_id", titleStringId)
                startActivityForResult(it, REQUEST_CODE_TRAINING_COMPLETED)
            }
        }
    }

    /**
     * Waits 5000 ms before asking, and skips the dialog if the activity is already finishing.
     * Choosing ends with RESULT_END_OF_BOOK; cancelling resumes the timer.
     */
    private fun onBookFinish() {
        Log.d("Reading", "OnBookFinish")
        reading_list_View.postDelayed({
            if (isFinishing) {
                return@postDelayed
            }
            reading_list_View.pauseAutoScroll()
            reading_list_View.stopHighlighter()
            trainingTimer?.pause()

            AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_end_of_book_title)
                    .setMessage(R.string.dialog_end_of_book_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_action_choose) { d, _ ->
                        d.dismiss()

                        setResult(RESULT_END_OF_BOOK)
                        finish()
                    }.setNegativeButton(R.string.dialog_action_cancel) { dialog, _ ->
                        dialog.dismiss()
                        trainingTimer?.startOrResume()
                    }.show()
        }, 5000)
    }

    /**
     * A nested class rather than an inner one, so it reaches the activity only through the
     * callback. doInBackground runs on a worker thread and onPostExecute hands the result back on
     * the main thread.
     */
    class PrepareBookTask(val book: Book?,
                          val pageSplitter: PageSplitter,
                          val bookParser: BookParser,
                          val textModificator: (ReadingBook) -> (Unit),
                          val callBack: (ReadingBook) -> (Unit)) : AsyncTask<Void, Void, ReadingBook>() {

        override fun doInBackground(vararg params: Void?): ReadingBook {
            val readingBook = bookParser.retrieveBook(book)

            textModificator.invoke(readingBook)

            // The parser's pages are fed through the splitter and replaced by its output, along
            // with its word count.
            readingBook.pages.forEach { pageSplitter.append(it) }

            readingBook.pages = ArrayList(pageSplitter.getPages())
            readingBook.totalWords = pageSplitter.totalWords

            return readingBook
        }

        override fun onPostExecute(result: ReadingBook) {
            super.onPostExecute(result)

            callBack.invoke(result)
        }
    }

    /**
     * Modes 1 to 4 are the reading modes; 325 to 330 and 504 are the request and result codes used
     * with other screens.
     */
    companion object {
        const val READING_MODE_USUAL = 1
        const val READING_MODE_FAST = 2
        const val READING_MODE_STREAM_MANUAL = 3
        const val READING_MODE_STREAM_AUTO = 4
        const val REQUEST_CODE_STATISTIC = 325
        const val REQUEST_CODE_TRAINING_COMPLETED = 326
        const val RESULT_REFRESH = 328
        const val RESULT_END_OF_BOOK = 329
        const val MODULE_TRAINING_RESULT = 504

        const val TRAINING_DURATION_IN_MINUTES = "TRAINING_DURATION_IN_MINUTES"
    }
}
