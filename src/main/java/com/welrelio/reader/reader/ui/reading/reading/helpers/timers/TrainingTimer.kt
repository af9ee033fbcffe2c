/*
 * Counts the time spent in a training and splits it into rounds of maxTrainingDuration. Each
 * Handler tick, every timerDelay ms, redraws the views and lets the subclass persist the visit
 * through updateCurrentVisit. It then adds the wall-clock time since the last tick to
 * currentVisitDuration. updateView keeps the loop going by rescheduling the tick, and ends it once
 * a round is used up.
 */
package com.welrelio.reader.reader.ui.reading.reading.helpers.timers

import android.os.Handler
import android.util.Log
import android.widget.TextView

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity

import java.util.concurrent.TimeUnit

import ninja.sakib.pultusorm.core.PultusORM

abstract class TrainingTimer(
    activity: BaseReadingTrainingActivity, private val onTimeUpCallback: () -> Unit
) {

    protected open var timerDelay = 1000L
    abstract var allVisitsDuration: Long
    abstract val maxTrainingDuration: Long
    protected var currentVisitDuration = 0L
    protected var currentVisitId = 0
    protected var currentTrainingId = 0
    protected var isInProcess = false
    /**
     * The ORM is fetched again on each tick while it is null; until then the subclasses' orm?.
     * calls do nothing.
     */
    protected var orm: PultusORM? = activity.getOrm()
    private var onTimeUpCallbackInvoked = false


    /**
     * The views are looked up once here, so the activity's layout must already be set; a missing
     * view is skipped.
     */
    protected val timeRemainedTV =
        activity.findViewById<TextView>(R.id.training_time_remained_tv)
    protected val trainingsCompletedTV =
        activity.findViewById<TextView>(R.id.trainings_completed_tv)
    protected val timePassedTV =
        activity.findViewById<TextView>(R.id.training_time_passed_tv)

    /**
     * -1 means nothing has been counted since start or stop, so the next tick only records the
     * time.
     */
    protected var lastTimestamp = -1L

    private val visitTimerHandler = Handler()
    private val visitTimerRunnable: Runnable = object : Runnable {
        override fun run() {
            if (orm == null) {
                orm = activity.getOrm()
            }

            updateView()
            updateCurrentVisit()

            if (lastTimestamp != -1L) {
                val duration = System.currentTimeMillis() - lastTimestamp
                currentVisitDuration += duration
            }
            lastTimestamp = System.currentTimeMillis()
        }
    }

    // Shows the time left in the current training round and the number of completed rounds;
    // reschedules the tick while running and time remains, otherwise stops and fires the time-up
    // callback once.
    protected fun updateView() {
        // Example with one-minute rounds: a past total of 60,000 and a current visit of 58,500
        // give 1 round done and 60,000 - 58,500 - 0 - 1,000 = 500 ms left. At a current visit of
        // 59,100 the value is -100, so the round ends and the visit grows by 900 to 60,000.
        val trainingsCompleted =
            ((allVisitsDuration + currentVisitDuration) / maxTrainingDuration).toInt()
        val timeRemained = maxTrainingDuration - currentVisitDuration -
                (allVisitsDuration - trainingsCompleted * maxTrainingDuration) - 1000
        val timePassed = maxTrainingDuration - timeRemained


        if (timePassed >= maxTrainingDuration || timeRemained <= 0) {
            Log.d("VisitTimer", "Time is up!")
            stop()
            // Time-up comes one tick early, so the visit is topped up to fill the round and the
            // next round starts from it.
            currentVisitDuration += timeRemained + 1000

            // The callback is skipped when the overshoot passes a full second, and it fires at
            // most once until startOrResume clears the flag.
            if (timeRemained + 999 >= 0 && !onTimeUpCallbackInvoked) {
                onTimeUpCallbackInvoked = true
                onTimeUpCallback()
            }

        } else if (isInProcess) {
            // Only a running timer ticks on; a paused one (e.g. on reset) just shows its time.
            visitTimerHandler.removeCallbacks(visitTimerRunnable)
            visitTimerHandler.postDelayed(visitTimerRunnable, timerDelay)
        }

        timeRemainedTV?.text = convertTimeToString(timeRemained)
        trainingsCompletedTV?.text = trainingsCompleted.toString()
        timePassedTV?.text = convertTimeToString(timePassed)
        Log.d(
            "Timer", "Time remained :: $timeRemained, " +
                    "timePassed :: $timePassed, all visit duration :: $allVisitsDuration"
        )
    }

    open fun convertTimeToString(time: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(time)
        // Minutes come from the rest after whole hours: 5,400,000 ms is 1 hour and 30 minutes,
        // shown as "01:30".
        val minutes = TimeUnit.MILLISECONDS.toMinutes(time - TimeUnit.HOURS.toMillis(hours))

        val hh = String.format("%02d", hours)
        val mm = String.format("%02d", minutes)
        return "$hh:$mm"
    }

    fun pause() {
        updateView()
        stop()
    }

    private fun stop() {
        // Clearing the timestamp keeps the paused span from being counted by the first tick after
        // a resume.
        lastTimestamp = -1
        isInProcess = false

        visitTimerHandler.removeCallbacks(visitTimerRunnable)
    }

    fun startOrResume() {
        onTimeUpCallbackInvoked = false
        // Posting only when not running keeps repeated calls from starting a second chain of
        // ticks.
        if (!isInProcess) {
            lastTimestamp = -1L

            visitTimerHandler.postDelayed(visitTimerRunnable, timerDelay)
        }
        isInProcess = true
    }

    fun stopAndSaveProgress() {
        Log.d("Timer", "Save current training duration $currentVisitDuration")
        // The visit goes on counting after a resume, so its row always holds the whole visit.
        updateCurrentVisit()

        pause()
    }

    abstract fun updateCurrentVisit()

    abstract fun resetTimer()

    fun getCurrentDuration(): String {
        return convertTimeToString(currentVisitDuration)
    }

}
