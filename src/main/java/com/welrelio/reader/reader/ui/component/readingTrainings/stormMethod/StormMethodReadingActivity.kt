/*
 * A speed-reading training screen that scrolls text on its own and raises the scroll speed as
 * practice time builds up. A centre tap toggles a Handler loop that runs once a second. Each run
 * sets the speed from StormMethodRules using the accumulated timeSpent, then adds a second to it.
 * Opening the exit dialog stops the loop, dismissing the dialog can resume it, and onPause stops
 * it and clears the in-progress flag.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.stormMethod

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView

class StormMethodReadingActivity : BaseReadingTrainingActivity() {

    override val infoStringId = R.string.storm_method_description

    override val titleStringId: Int = R.string.storm_method_toolbar_label

    override val trainingId: Int = 6

    override val maxTrainingHours: Int = 20
    /**
     * This is both the tick period and the amount added to timeSpent per tick, so timeSpent counts
     * completed ticks in milliseconds rather than wall-clock time.
     */
    private val runnableDelay: Long = 1000L

    /**
     * The no-argument Handler binds to the looper of the creating thread, so the ticks run on the
     * main thread together with the view updates.
     */
    private val handler = Handler()
    /**
     * Never reset in this class, so after a pause the speed ramp continues from where it stopped
     * for as long as this activity instance lives.
     */
    private var timeSpent = 0L
    private var isInProgress = false

    override val showReadingModesBtn = false
    override val showTrueSightModesBtn = false

    override val textModification: (ReadingBook) -> Unit = {}

    override fun initListView() {
        // The cap is applied before the base class sets up the list.
        findViewById<ReadingRecyclerView>(R.id.reading_list_View).setAutoReadingMaxSpeed(3500)
        super.initListView()
    }

    override fun onMenuSettingsClick() {
        startActivityForResult(Intent(this, ReadingSettingsActivity::class.java), ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the base setup already sees the automatic stream mode.
        currentMode = READING_MODE_STREAM_AUTO
        super.onCreate(savedInstanceState)

    }

    override fun onBookRetrieved() {
        super.onBookRetrieved()
        // On the first load timeSpent is 0, so the starting speed is the first step value, 300.
        findViewById<ReadingRecyclerView>(R.id.reading_list_View).setAutoReadingSpeed(StormMethodRules.getCurrentSpeed(timeSpent))
    }

    override fun onCenterTap() {
        super.onCenterTap()

        startOrPause()
    }

    override fun onLeftTap() {
        //do nothing
    }

    override fun onRightTap() {
        //do nothing
    }

    /**
     * When starting, the first tick waits one full delay. When pausing, the pending tick is
     * removed, so a pending callback never survives a pause.
     */
    private fun startOrPause() {
        if (isInProgress) {
            handler.removeCallbacks(stormMethodRunnable)
        } else {
            handler.postDelayed(stormMethodRunnable, runnableDelay)
        }

        isInProgress = !isInProgress
    }

    /**
     * isInProgress is left unchanged here so that onExitDialogDismiss can tell whether to restart
     * the ticks.
     */
    override fun onExitDialogOpen() {
        handler.removeCallbacks(stormMethodRunnable)
    }

    override fun onExitDialogDismiss() {
        super.onExitDialogDismiss()
        // Continue sets the text moving again together with the speed ramp.
        if (isInProgress && !findViewById<ReadingRecyclerView>(R.id.reading_list_View).isAutoScrollInProcess) {
            findViewById<ReadingRecyclerView>(R.id.reading_list_View).startOrPauseAutoScroll()
            handler.postDelayed(stormMethodRunnable, runnableDelay)
        }
    }

    /**
     * The speed is applied for the current timeSpent before it grows, so the tick at 0 ms uses
     * 300. It reposts itself and keeps running until removeCallbacks is called.
     */
    private val stormMethodRunnable = object : Runnable {
        override fun run() {
            findViewById<ReadingRecyclerView>(R.id.reading_list_View).setAutoReadingSpeed(StormMethodRules.getCurrentSpeed(timeSpent))
            updateNavigationItems()
            timeSpent += runnableDelay
            handler.postDelayed(this, runnableDelay)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the ticks so timeSpent does not grow while the screen is in the background; the
        // text stops too, so a centre tap starts both again.
        handler.removeCallbacks(stormMethodRunnable)
        isInProgress = false
    }
}
