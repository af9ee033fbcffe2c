/*
 * Runs the book reading screen. onCreate reads the Book from the intent, then updateView applies
 * the saved font size, wires the ReadingRecyclerView and starts PrepareBookTask. PrepareBookTask
 * parses and splits the book off the main thread and hands the pages to ReadingAdapter. After
 * that, taps are routed through GestureListener to the TapListener methods, and their effect
 * depends on currentMode. The navigation panel and the seek bar show and set the current page.
 * saveProgress writes progress either to Prefs or to the PultusORM database. ReadingPresenter is
 * attached in onCreate and detached in onDestroy, and it drives forward-scroll locking and the
 * purchase dialog.
 */
package com.welrelio.reader.reader.ui.reading.reading

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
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

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.controllers.PurchaseController
import com.welrelio.reader.reader.presentation.ReadingPresenter
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.ScrollSmartProcessingLinearLayoutManager
import com.welrelio.reader.reader.ui.reading.reading.adapters.ReadingAdapter
import com.welrelio.reader.reader.ui.reading.reading.dialogs.ChapterChooserDialog
import com.welrelio.reader.reader.ui.reading.reading.dialogs.ModeChooserDialog
import com.welrelio.reader.reader.ui.reading.reading.dialogs.PageChooserDialog
import com.welrelio.reader.reader.ui.reading.reading.dialogs.ReadingIntroDialog
import com.welrelio.reader.reader.ui.reading.reading.helpers.BookParser
import com.welrelio.reader.reader.ui.reading.reading.helpers.GestureListener
import com.welrelio.reader.reader.ui.reading.reading.helpers.PageSplitter
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook
import com.welrelio.reader.reader.ui.reading.reading.interfaces.TapListener
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView
import com.welrelio.reader.reader.util.Prefs

import kotlinx.android.synthetic.main.activity_library_reading.*

import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition
import ninja.sakib.pultusorm.core.PultusORMUpdater

import org.koin.android.ext.android.inject


/**
 * False when the intent or the "PROMO_READING_KEY" extra is missing.
 */
val ReadingActivity.IS_PROMO_READING: Boolean
    get() = intent?.getBooleanExtra("PROMO_READING_KEY", false) ?: false

class ReadingActivity : BaseActivity(), TapListener, ReadingPresenter.ReadingView {

    /**
     * Time of the last saveProgress write, used for its 500 ms throttle.
     */
    private var lastSaveTime = 0L

    override fun getActivity(): Activity {
        return this
    }


    override val showBannerAd: Boolean
        get() = false

    /**
     * Halts all motion and then locks forward scrolling in the layout manager. If the layout
     * manager is not a ScrollSmartProcessingLinearLayoutManager, only the motion is halted.
     */
    override fun disableForwardScrolling() {
        reading_list_View.stopScroll()
        reading_list_View.pauseAutoScroll()
        reading_list_View.stopHighlighter()
        val layoutManager  = reading_list_View.layoutManager as? ScrollSmartProcessingLinearLayoutManager
        layoutManager?.let { it.setScrollable(false) }
    }

    override fun enableForwardScrolling() {
        val layoutManager  = reading_list_View.layoutManager as? ScrollSmartProcessingLinearLayoutManager
        layoutManager?.let { it.setScrollable(true) }
    }

    override fun showPurchaseDialog() {
        val message = resources.getString(R.string.purchase_dialog_message)
        val okText = resources.getString(R.string.promo_book_buy)
        // The dialog's only button reports back to the presenter.
        val onButtonClick = DialogInterface.OnClickListener { _, _ -> presenter.onPromoDialogOkClick() }
        showOkDialog("", message, okText, onButtonClick)
    }

    override fun closeDialogs() {
        closeDialog()
    }


    private var orm: PultusORM? = null

    private var exitDialogIsOpen = false

    internal val bookParser: BookParser by inject()

    override val showInterstitialAd = true

    private val presenter by inject<ReadingPresenter>()

    private var isReadyLayout: Boolean = false

    /**
     * Values of currentMode. The tap handlers, showScrollSpeed and the touch listener branch on
     * them.
     */
    companion object {
        const val READING_MODE_USUAL = 1
        const val READING_MODE_FAST = 2
        const val READING_MODE_STREAM_MANUAL = 3
        const val READING_MODE_STREAM_AUTO = 4
    }

    internal var book = Book()

    internal var canShowIntroDialog = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.attach(this)
        presenter.isPromoReading = IS_PROMO_READING
        // A missing "book" extra makes this cast fail.
        book = intent?.getSerializableExtra("book") as Book
        prefs = Prefs.getInstance(this)
        setToolbarTitle()
        setUpIconVisibility(true)
        orm = (application as App).dbInstance
        // Training mode starts in manual stream mode before updateView, so the first load already
        // uses it. It also hides the first menu item and skips the intro dialog.
        if (intent.hasExtra("speed_reading_training")) {
            isSpeedReadingTraining = true
            currentMode = READING_MODE_STREAM_MANUAL
        }
        updateView()
    }

    private fun setToolbarTitle() {
        toolbar.visibility = View.GONE
        txt_toolbar_title.maxLines = 1
        txt_toolbar_title.text = book.title
        txt_toolbar_title.ellipsize = TextUtils.TruncateAt.END
    }

    override fun getLayoutId(): Int = R.layout.activity_library_reading

    override fun initPresenter() {}

    override fun initTypeface() {}

    internal var readingBook = ReadingBook()

    internal var currentMode = READING_MODE_USUAL

    internal var isSpeedReadingTraining = false

    /**
     * Called by ReadingAdapter when the last page is bound. After 5000 ms it stops motion and asks
     * the user. Choosing sets RESULT_END_OF_BOOK for the caller and closes the screen.
     */
    private fun onBookFinish() {
        reading_list_View.postDelayed({
            // The activity may already be closing by the time this runs
            if (isFinishing) return@postDelayed
            reading_list_View.pauseAutoScroll()
            reading_list_View.stopHighlighter()
            AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_end_of_book_title)
                    .setMessage(R.string.dialog_end_of_book_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_action_choose) { dialog, _ ->
                        dialog.dismiss()
                        setResult(BaseReadingTrainingActivity.RESULT_END_OF_BOOK)
                        finish()
                    }
                    .setNegativeButton(R.string.dialog_action_cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
        }, 5000)
    }

    /**
     * CALLBACK FOR ReadingAdapter
     */
    private val adapter = ReadingAdapter { onBookFinish() }

    /**
     * Also rerun after the settings screen returns a font size. The size is set on
     * imitation_page_tv before retrieveBook hands that view to PageSplitter, so the book is
     * re-split with the new size.
     */
    private fun updateView() {
        if (navigationIsVisible) {
            toggleNavigationView()
        }
        val savedFontSize = prefs?.fontSize ?: -1f
        // A saved size is the index of the chosen size in the settings list "12".."30" (steps of
        // 2sp), and no saved value gives 18sp. For example, a saved 4f gives 20sp.
        val fontSize = if (savedFontSize != -1f) 12f + 2 * savedFontSize else 18f
        Log.d("Activity", "Font size :: $fontSize, saved size :: $savedFontSize")
        imitation_page_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        adapter.saveFontSize(fontSize)
        initListView()
        retrieveBook()
    }

    /**
     * Builds a new layout manager each time. Its callback reports a failed forward scroll to the
     * presenter, and scroll progress goes to the presenter as a percentage.
     */
    private fun initListView() {
        val processingLinearLayoutManager = ScrollSmartProcessingLinearLayoutManager(this) {
            presenter.onUnsuccessfulForwardScrolling()
        }
        reading_list_View.layoutManager = processingLinearLayoutManager
        reading_list_View.adapter = adapter
        reading_list_View.setOnScrollCallback {
            this.presenter.onIncreaseReadingProgress(this.getProgress(this.reading_list_View))
        }
        // Posted so the gesture listener is created after the list has been laid out.
        reading_list_View.post {
            val gestureListener = GestureListener(reading_list_View, this@ReadingActivity)
            val detector = GestureDetector(this@ReadingActivity, gestureListener)
            val touchListener = View.OnTouchListener { _, motionEvent ->
                detector.onTouchEvent(motionEvent)
                // The touch is consumed in every mode except manual stream with the navigation
                // hidden. Only in that case does the list scroll under the finger. The detector
                // still sees every event.
                currentMode != READING_MODE_STREAM_MANUAL || navigationIsVisible
            }
            reading_list_View.setOnTouchListener(touchListener)
        }
        reading_list_View.setOnPageChangeListener { updateNavigationItems() }
        reading_list_View.setOnReadingSpeedChangeListener { showScrollSpeed() }
        reading_list_View.setOnSpeedViolationListener { onSpeedViolation() }
    }

    /**
     * Only users who have not paid get this. Motion pauses and the money maker dialog opens.
     */
    private fun onSpeedViolation() {
        if(!PurchaseController.isPayed()){
            reading_list_View.pauseAutoScroll()
            reading_list_View.pauseHighlighter()
            showMoneyMakerDialog()
        }
    }

    /**
     * Posted so imitation_page_tv is laid out before splitting. The callback runs on the main
     * thread from onPostExecute.
     */
    private fun retrieveBook() {
        showLoading()
        reading_list_View.post {
            PrepareBookTask(book, PageSplitter(imitation_page_tv), bookParser, {
                readingBook = it
                // The speed defaults to 100 when prefs is null. Unpaid users over 600 are reset: a
                // saved 650 becomes 100, while 600 is kept.
                var readingSpeed = prefs?.getAutoReadingSpeed(777) ?: 100
                if (!PurchaseController.isPayed() && readingSpeed > 600) {
                    readingSpeed = 100
                }
                adapter.update(it.pages)
                reading_list_View.initAndRestoreProgress(book.progress, readingSpeed, readingBook, null)
                // Show the intro dialog once, then let the user pick a reading mode
                if (!isSpeedReadingTraining && canShowIntroDialog) {
                    ReadingIntroDialog.showDialog(this) {
                        ModeChooserDialog.openDialog(this@ReadingActivity, currentMode, onReadingModeChangeCallback)
                    }
                }
                // Cleared after the first load, so reloads caused by a font change do not show the
                // intro again.
                canShowIntroDialog = false
                initSeekBar()
                hideLoading()
            }).execute()
        }
    }

    /**
     * max is the last zero-based page index, so the seek bar progress equals a page index. For
     * example, 120 pages give 0..119.
     */
    internal fun initSeekBar() {
        navigation_seek_bar.max = readingBook.pages.size - 1
    }

    private fun updateNavigationItems() {
        updateNavigationItems(reading_list_View.currentPage)
    }


    /**
     * The label is 1-based: page 0 of 120 shows "1 / 120". Each call also attempts a throttled
     * save.
     */
    private fun updateNavigationItems(currentPage: Int) {
        val data = "${currentPage + 1} / ${reading_list_View.pagesSize}"
        top_navigation_page_tv.text = data
        navigation_page_tv.text = data
        navigation_seek_bar.progress = currentPage
        navigation_chapter_tv.text = readingBook.findChapterByPage(currentPage)
        showScrollSpeed()
        saveProgress()
    }

    override fun initListeners() {
        navigation_arrow_left.setOnClickListener { reading_list_View.showPrevPage() }
        navigation_arrow_right.setOnClickListener { reading_list_View.showNextPage() }
        navigation_page_tv.setOnClickListener {
            PageChooserDialog.openDialog(this, reading_list_View.pagesSize, reading_list_View.currentPage) { page ->
                Log.d("Activity", "Choosed page :: $page")
                // Example: choosing page 5 scrolls to index 4.
                reading_list_View.scrollToPage(page - 1) // the dialog returns a 1-based page number
            }
        }
        navigation_chapter_tv.setOnClickListener {
            ChapterChooserDialog.openDialog(this, readingBook.chapters) { chapter ->
                reading_list_View.scrollToPage(readingBook.findPageByChapterId(chapter.chapterId))
            }
        }
        navigation_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // This also fires when updateNavigationItems sets the progress from code, not only
            // when the user drags.
            override fun onProgressChanged(seekBar: SeekBar?, page: Int, fromUser: Boolean) {
                readingBook.currentScrollPage = page
                updateNavigationItems(page)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            // On release the presenter gets the page and its percentage. For example, progress 49
            // of 200 pages gives 25%.
            override fun onStopTrackingTouch(seekBar: SeekBar) = presenter.onForceScroll(seekBar.progress, getPageProgress(reading_list_View, seekBar.progress))
        })
    }

    override fun scrollTo(page: Int) {
        reading_list_View.scrollToPage(page)
    }

    /**
     * Ignored while the navigation panel is open. In manual stream mode the left tap does nothing.
     */
    override fun onLeftTap() {
        if (navigationIsVisible) return
        when (currentMode) {
            READING_MODE_USUAL -> reading_list_View.showPrevPage()
            READING_MODE_STREAM_AUTO, READING_MODE_FAST -> reading_list_View.decreaseSpeed()
        }
    }

    override fun onRightTap() {
        if (navigationIsVisible) return
        when (currentMode) {
            READING_MODE_USUAL -> reading_list_View.showNextPage()
            READING_MODE_STREAM_AUTO, READING_MODE_FAST -> reading_list_View.increaseSpeed()
        }
    }

    /**
     * Only the auto and fast modes react: auto toggles scrolling and fast toggles highlighting.
     */
    override fun onCenterTap() {
        if (navigationIsVisible) return
        when (currentMode) {
            READING_MODE_STREAM_AUTO -> reading_list_View.startOrPauseAutoScroll()
            READING_MODE_FAST -> reading_list_View.startOrPauseHighlighter()
        }
    }

    /**
     * Unlike the single taps, this works while the navigation is open, so it both opens and closes
     * the panel. Motion is halted first.
     */
    override fun onDoubleTap() {
        if (reading_list_View.pagesSize == 0) return
        when (currentMode) {
            READING_MODE_STREAM_AUTO -> reading_list_View.pauseAutoScroll()
            READING_MODE_FAST -> reading_list_View.stopHighlighter()
        }
        updateNavigationItems()
        toggleNavigationView()
    }

    /**
     * The auto speed is saved under the same key that retrieveBook reads. The manual speed is only
     * shown.
     */
    private fun showScrollSpeed() {
        when (currentMode) {
            READING_MODE_FAST, READING_MODE_STREAM_AUTO -> {
                top_navigation_speed_tv.visibility = View.VISIBLE
                top_navigation_speed_tv.text = String.format(getString(R.string.reading_navigation_speed_s), reading_list_View.autoReadingSpeed)
                prefs?.setAutoReadingSpeed(777, reading_list_View.autoReadingSpeed)
            }
            READING_MODE_STREAM_MANUAL -> {
                top_navigation_speed_tv.visibility = View.VISIBLE
                top_navigation_speed_tv.text = String.format(getString(R.string.reading_navigation_speed_s), reading_list_View.manualReadingSpeed)
            }
            else -> top_navigation_speed_tv.visibility = View.GONE
        }
    }


    private var navigationIsVisible = false

    /**
     * Both visibilities are computed from the old value before it flips. Opening the panel hides
     * the toolbar rather than showing it: this shows the toolbar and panel together.
     */
    private fun toggleNavigationView() {
        // Toolbar and navigation panel swap visibility
        toolbar.visibility = if (navigationIsVisible) View.GONE else View.VISIBLE
        navigation_container.visibility = if (!navigationIsVisible) View.VISIBLE else View.GONE
        navigationIsVisible = !navigationIsVisible
        updateNavigationItems()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(R.menu.reading_menu, menu)
        if (isSpeedReadingTraining) {
            // Hides the first menu item while in training.
            menu?.getItem(0)?.isVisible = false
        }
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_modes -> ModeChooserDialog.openDialog(this, currentMode, onReadingModeChangeCallback)
            R.id.action_settings -> openSettingsActivity()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * navigationIsVisible is forced to true so the toggle below always closes the panel. In fast
     * mode the list re-scrolls to the current page. In every other mode the highlighter is
     * stopped.
     */
    private val onReadingModeChangeCallback = { mode: Int ->
        currentMode = mode
        navigationIsVisible = true
        toggleNavigationView()

        if (currentMode == READING_MODE_FAST) {
            reading_list_View.scrollToPage(reading_list_View.currentPage)
        } else {
            reading_list_View.stopHighlighter()
        }
    }

    private fun openSettingsActivity() = startActivityForResult(Intent(this, ReadingSettingsActivity::class.java), ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("Activity", "onActivityResult, reqCode :: $requestCode, resCode :: $resultCode")
        when (requestCode) {
            // The list reloads when a font size index came back, and also when data or extras are
            // null. It does not reload when the extra is absent, because getInt then returns -1.
            ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS -> if (resultCode == Activity.RESULT_OK) {
                val option = data?.extras?.getInt("font_size", -1)
                if (option == null || option != -1) {
                    updateView()
                }
            }
        }
    }



    /**
     * Motion is paused before saving, so the saved page is the one on screen. The save is not
     * subject to the 500 ms throttle, so the last page turn is kept.
     */
    override fun onPause() {
        reading_list_View.pauseAutoScroll()
        reading_list_View.pauseHighlighter()
        saveProgress(true)
        super.onPause()
    }

    /**
     * With no pages this only logs, and the range check below blocks the write. Only pages 1 to
     * size-1 are written, so the first page is never saved. "assets" books keep their progress in
     * prefs, and any other book has its row updated by id.
     */
    private fun saveProgress(force: Boolean = false) {
        if (reading_list_View.pagesSize < 1) {
            Log.d("Save", "Cant save coz of scrollPages :: ${reading_list_View.pagesSize}")
        }
        // Saves are throttled to one per 500 ms, because page changes and seek drags can call this
        // in quick succession; onPause forces its save.
        if (!force && System.currentTimeMillis() - lastSaveTime < 500) return
        if (reading_list_View.currentPage in 1 until readingBook.pages.size) {
            lastSaveTime = System.currentTimeMillis()
            // Progress is a percentage. For example, page 9 of 40 gives 25f.
            book.progress = getProgress(reading_list_View)
            when (book.type) {
                "assets"
                -> prefs?.setFragmentProgress(book.id, book.progress)
                else
                -> {
                    val condition = PultusORMCondition.Builder().eq("id", book.id).build()
                    orm?.update(Book(), PultusORMUpdater.Builder().condition(condition).set("progress", book.progress).build())
                }
            }
        }
    }

    /**
     * The flag stops a second dialog from opening. It is cleared by cancel, and by the dismiss
     * listener on API 17 and later.
     */
    override fun onBackPressed() {
        if (exitDialogIsOpen) return
        reading_list_View.pauseAutoScroll()
        reading_list_View.stopHighlighter()
        exitDialogIsOpen = true
        // The average manual speed is shown only in manual stream mode. Elsewhere the line is
        // empty, so the spans below cover nothing.
        val speedLine = if (currentMode == READING_MODE_STREAM_MANUAL)
            String.format(getString(R.string.reading_navigation_speed_s), reading_list_View.avgManualReadingSpeed) + "\n\n"
        else
            ""
        val message = SpannableStringBuilder(speedLine + getString(R.string.dialog_exit_question))
        message.setSpan(ForegroundColorSpan(Color.rgb(46, 204, 113)), 0, speedLine.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        message.setSpan(StyleSpan(Typeface.BOLD), 0, speedLine.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        val builder = AlertDialog.Builder(this)
                .setTitle(R.string.dialog_exit_title)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_action_cancel) { dialog, _ ->
                    dialog.dismiss()
                    exitDialogIsOpen = false
                }
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_exit_title) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener { exitDialogIsOpen = false }
        }
        builder.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()
    }

    private fun getProgress(readingView: ReadingRecyclerView): Float = getPageProgress(readingView, readingView.currentPage)

    /**
     * The page is zero-based, so the last page gives 100. For example, page 9 of 40 gives
     * 100*10/40 = 25.
     */
    private fun getPageProgress(readingView: ReadingRecyclerView, page: Int): Float = 100f * (page + 1) / readingView.pagesSize

    /**
     * Parses on a background thread, feeds each parsed page to PageSplitter, then replaces pages
     * with the split pages and sets totalWords. The callback gets the result on the main thread.
     */
    internal class PrepareBookTask(val book: Book, val pageSplitter: PageSplitter, val bookParser: BookParser, val callBack: (ReadingBook) -> Unit) : AsyncTask<Void, Void, ReadingBook>() {


        override fun doInBackground(vararg params: Void): ReadingBook {
            val book = bookParser.retrieveBook(this.book)
            for (page in book.pages) {
                pageSplitter.append(page)
            }
            book.pages = ArrayList(pageSplitter.getPages())
            book.totalWords = pageSplitter.totalWords
            return book
        }

        override fun onPostExecute(readingBook: ReadingBook) {
            super.onPostExecute(readingBook)
            callBack(readingBook)
        }

    }
}
