/*
 * Times a neural training in one-minute rounds that tick every 100 ms and show seconds and tenths.
 * Nothing is stored: updateCurrentVisit does nothing, so totals start at zero for each instance.
 */
package com.welrelio.reader.reader.ui.reading.reading.helpers.timers

import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity

import java.util.concurrent.TimeUnit

class NeuralTrainingTimer(
    activity: BaseReadingTrainingActivity,
    onTimeUpCallback: () -> Unit,
) :
    TrainingTimer(activity, onTimeUpCallback) {

    override var timerDelay: Long = 100L
    override val maxTrainingDuration = 1 * 60 * 1000L
    override var allVisitsDuration: Long = 0

    override fun convertTimeToString(time: Long): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(time)
        // Whole seconds are split off and one tenth digit is kept: 12,345 ms gives 12 and 345,
        // shown as "12:3".
        val milliseconds = time - TimeUnit.SECONDS.toMillis(seconds)
        val ss = String.format("%02d", seconds)
        val ms = String.format("%01d", milliseconds / 100)

        return "$ss:$ms"
    }

    override fun updateCurrentVisit() {
    }

    override fun resetTimer() {
        currentVisitId = 0
        currentVisitDuration = 0L
        allVisitsDuration = 0L
        updateView()
    }
}
