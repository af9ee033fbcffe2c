/*
 * Runs a reading training in which the text auto-scrolls while a looping bass track plays, and the
 * user keeps it going by tapping the drums area. A handler tick every 200 ms adds to an idle
 * counter. Once the counter passes 2000 ms, the scroll and the training timer are paused, and the
 * next drum tap resumes them. A center tap toggles the session: starting begins the auto-scroll,
 * the tick and the music, while stopping cancels the tick and tears down the player.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.riddanceOfPronouncing

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingSettingsActivity
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView

class RiddanceOfPronouncingReadingActivity : BaseReadingTrainingActivity() {

    override val trainingId = 7
    override val titleStringId = R.string.riddance_of_pronouncing_toolbar_label
    override val infoStringId = R.string.riddance_of_pronouncing_description
    override val showReadingModesBtn = false
    override val showTrueSightModesBtn = false
    /**
     * Leaves the book text unchanged for this training.
     */
    override val textModification: (ReadingBook) -> Unit = { }
    override val maxTrainingHours = 50

    private var runnableInProcess = false
    private var usersIdleTime: Long = 0L
    /**
     * A var because stopTheBass swaps in a new instance: a released player cannot be reused, so
     * dropTheBass always sets up a fresh one.
     */
    private var mediaPlayer = MediaPlayer()

    private val usersIdleLimit = 2000L
    private val runnableDelay = 200L
    private val handler = Handler()

    private val beatRunnable = object : Runnable {
        override fun run() {
            // The check runs before the add. With ticks every 200 ms, the first coming 200 ms
            // after a reset, the 12th tick (about 2.4 s after the last tap) is the first to see
            // 2200 > 2000. The tick keeps re-posting itself, so the pause repeats on every tick
            // until a tap or a stop.
            if (usersIdleTime > usersIdleLimit) {
                findViewById<ReadingRecyclerView>(R.id.reading_list_View).pauseAutoScroll()
                pauseTimer()
            }
            usersIdleTime += runnableDelay
            handler.postDelayed(this, runnableDelay)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The timer stays held until a center tap starts the beat.
        pauseTimer()
        currentMode = READING_MODE_STREAM_AUTO
        findViewById<ConstraintLayout>(R.id.reading_drums_container).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.reading_drums_container).setOnClickListener {
            resetUsersIdleTime()
        }
    }

    // Maps the selected dialog index (0..8) to a volume of 0.2..1.0
    private fun setupBeatVolume(index: Int) {
        mediaPlayer.setVolume((index + 2).toFloat() / 10, (index + 2).toFloat() / 10)
    }

    private fun resetUsersIdleTime() {
        // This is only true when the tick has paused the scroll for idleness, so the toggle here
        // turns auto-scroll back on.
        if (runnableInProcess && usersIdleTime > usersIdleLimit) {
            findViewById<ReadingRecyclerView>(R.id.reading_list_View).startOrPauseAutoScroll()
            pauseTimer()
        }
        // Resuming after the pause above leaves the timer running whenever a session is active.
        if (runnableInProcess)
            resumeTimer()
        usersIdleTime = 0L
    }

    override fun onMenuSettingsClick() {
        val intent = Intent(this, RiddanceOfPronouncingSettingsActivity::class.java)
        startActivityForResult(intent, ReadingSettingsActivity.REQUEST_KEY_READING_SETTINGS)
    }

    override fun onCenterTap() {
        if (navigationIsVisible)
            return

        // There are three cases: scrolling pauses both; scroll already halted by idleness while
        // the beat runs stops only the beat; otherwise everything starts.
        if (findViewById<ReadingRecyclerView>(R.id.reading_list_View).isAutoScrollInProcess()) {
            findViewById<ReadingRecyclerView>(R.id.reading_list_View).pauseAutoScroll()
            stopRunnableAndBeat()
        } else if (runnableInProcess) {
            stopRunnableAndBeat()
        } else {
            findViewById<ReadingRecyclerView>(R.id.reading_list_View).startOrPauseAutoScroll()
            startRunnableAndBeat()
        }
    }

    override fun onDoubleTap() {
        super.onDoubleTap()
        stopRunnableAndBeat()
    }

    private fun stopRunnableAndBeat() {
        pauseTimer()
        handler.removeCallbacks(beatRunnable)
        stopTheBass()
        runnableInProcess = false
    }

    private fun startRunnableAndBeat() {
        resetUsersIdleTime()
        handler.postDelayed(beatRunnable, runnableDelay)
        dropTheBass()
        runnableInProcess = true
        // resetUsersIdleTime ran before the flag was set, so the timer is resumed here.
        resumeTimer()
    }

    private fun stopTheBass() {
        mediaPlayer.stop()
        mediaPlayer.release()
        mediaPlayer = MediaPlayer()
    }

    private fun dropTheBass() {
        try {
            // This guard prevents setting a second data source on a player already in use.
            if (mediaPlayer.isPlaying) {
                return
            }
            mediaPlayer
                .apply {
                    val assetFileDescriptor = assets.openFd("reading_summer_mix_deep_bass.mp3")
                    setDataSource(
                        assetFileDescriptor.fileDescriptor,
                        assetFileDescriptor.startOffset,
                        assetFileDescriptor.length
                    )
                    // The descriptor can be closed once setDataSource has returned.
                    assetFileDescriptor.close()

                    // With no prefs, index 8 gives full volume (1.0).
                    setupBeatVolume(prefs?.beatVolume ?: 8)

                    prepare()
                    isLooping = true
                    start()
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        stopRunnableAndBeat()
    }

    override fun onExitDialogOpen() {
        stopTheBass()
        stopRunnableAndBeat()
    }

    override fun onDestroy() {
        // The fresh player left by the last stopTheBass is released with the screen.
        mediaPlayer.release()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // onPause has already stopped the beat, so the timer stays paused until a new center tap.
        pauseTimer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        data?.let {
            // The value applies only to the current player; players created later take it from
            // prefs in dropTheBass.
            if (it.hasExtra("beat_volume"))
                setupBeatVolume(it.getIntExtra("beat_volume", 8))
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
