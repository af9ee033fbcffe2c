/*
 * Advances the book page by page on a timer and fills a progress bar as each page's reading time
 * runs out. A center tap toggles shooting through resumeOrPause, which posts shootRunnable to the
 * handler and resumes or pauses the base timer. The runnable reposts itself every autoScrollDelay
 * ms until the last page. Each tick recomputes the page time from the list's words per page and
 * reading speed, so a speed change applies at once. The exit dialog, its dismissal and onPause
 * stop or restart the same runnable, guided by shootingInProcess.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.shootingReading

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView

class ShootingReadingActivity : BaseReadingTrainingActivity() {

    override val trainingId: Int
        get() = 2

    override val infoStringId: Int
        get() = R.string.shooting_reading_description

    override val titleStringId: Int
        get() = R.string.shooting_reading_toolbar_label

    /**
     * Text is shown unchanged in this training.
     */
    override val textModification: (ReadingBook) -> Unit = { }

    override val maxTrainingHours: Int
        get() = 20

    private var shootingInProcess: Boolean = false
    private var prevPage: Int = -10
    /**
     * Interval in ms between runnable ticks, and also the divisor that turns page time into a tick
     * count.
     */
    private var autoScrollDelay = 10L
    /**
     * Milliseconds allotted to one page, set by countShootingSpeed.
     */
    private var shootingSpeed = 5

    override val showReadingModesBtn: Boolean = false
    override val showTrueSightModesBtn: Boolean = false

    private val handler = Handler()
    /**
     * Ticks elapsed on the current page. It is reset to 0 when a page is turned and then
     * incremented at the end of that same run, so a new page starts counting from 1.
     */
    private var currentShootTick: Int = 0
    private val shootRunnable = object: Runnable {
        override fun run() {
            countShootingSpeed()

            if (countShootStepPercent() < 100) {
                findViewById<ProgressBar>(R.id.page_progress_bar).progress = countShootStepPercent()
            } else {
                currentShootTick = 0
                findViewById<ReadingRecyclerView>(R.id.reading_list_View).showNextPage()
            }

            // Reschedules only while the current page is before the last one, so shooting stops on
            // the last page, where a tap starts it again.
            if (findViewById<ReadingRecyclerView>(R.id.reading_list_View).currentPage < findViewById<ReadingRecyclerView>(R.id.reading_list_View).getPagesSize() - 1 && (
            prevPage + 3 >= findViewById<ReadingRecyclerView>(R.id.reading_list_View).getPagesSize() || prevPage < 0) ) {
                handler.postDelayed(this, autoScrollDelay)
            } else shootingInProcess = false

            currentShootTick++
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the mode is already chosen while the base activity creates
        // itself.
        currentMode = READING_MODE_STREAM_AUTO
        super.onCreate(savedInstanceState)

        val progressBarContainer = findViewById<LinearLayout>(R.id.progress_bar_container)
        progressBarContainer.visibility = View.VISIBLE
    }

    fun resumeOrPause() {

        countShootingSpeed()

        if (!shootingInProcess) {
            handler.postDelayed(shootRunnable, autoScrollDelay)
            resumeTimer()
        } else {
            handler.removeCallbacks(shootRunnable)
            pauseTimer()
        }

        // Flipped after the branch, so the branch acts on the old state.
        shootingInProcess = !shootingInProcess
    }

    override fun onMenuSettingsClick() {
        startActivityForResult(Intent(this, ReadingSettingsActivity::class.java), ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS)
    }

    fun countShootingSpeed() {
        var speed = findViewById<ReadingRecyclerView>(R.id.reading_list_View).autoReadingSpeed
        val wordsPerPage = findViewById<ReadingRecyclerView>(R.id.reading_list_View).getWordsPerPage()
        // Words per page over words per minute, in ms: 200 words at 400 per minute gives 60000 *
        // 200 / 400 = 30000 ms.
        shootingSpeed = (60000.0 * wordsPerPage/speed).toInt()
    }

    /**
     * Ticks per page, for example 30000 ms / 10 ms = 3000.
     */
    private fun totalShootTick() = (shootingSpeed / autoScrollDelay).toInt()

    /**
     * At tick 1500 of 3000 this gives 50; at 100 or more the runnable turns the page instead.
     */
    fun countShootStepPercent() = (currentShootTick.toFloat() / totalShootTick() * 100).toInt()

    override fun onCenterTap() {
        resumeOrPause()
    }

    override fun onExitDialogOpen() {
        // Only the callback is removed; shootingInProcess stays true so onExitDialogDismiss can
        // post it again.
        handler.removeCallbacks(shootRunnable)
    }

    override fun onExitDialogDismiss() {
        super.onExitDialogDismiss()
        // Continue goes on shooting where the Back menu stopped it.
        handler.removeCallbacks(shootRunnable)
        // Removing first keeps a single runnable chain; two chains would each advance the tick
        // count.
        if (shootingInProcess) handler.postDelayed(shootRunnable, autoScrollDelay)
    }

    override fun onPause() {
        super.onPause()
        // Shooting stops with the screen and under the speed-limit dialog; a tap starts it again.
        if (shootingInProcess) resumeOrPause()
    }
}
