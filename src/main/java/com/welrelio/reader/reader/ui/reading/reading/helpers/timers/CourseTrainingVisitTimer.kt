/*
 * Times a course training in rounds whose length is given in minutes, keeping each visit as a
 * CourseTrainingVisit row through the ORM. Construction saves a zero-length row for the training,
 * sums all of the training's rows into allVisitsDuration and makes the last row found the current
 * visit. From then on, the base class's ticks call updateCurrentVisit, which writes the running
 * visit length into that row. resetTimer clears the counters and replaces the training's rows with
 * one fresh row.
 */
package com.welrelio.reader.reader.ui.reading.reading.helpers.timers

import android.util.Log

import com.welrelio.reader.reader.repositories.entities.CourseTrainingVisit
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity

import ninja.sakib.pultusorm.callbacks.Callback
import ninja.sakib.pultusorm.core.PultusORMCondition
import ninja.sakib.pultusorm.core.PultusORMQuery
import ninja.sakib.pultusorm.core.PultusORMUpdater
import ninja.sakib.pultusorm.exceptions.PultusORMException

class CourseTrainingVisitTimer(
    activity: BaseReadingTrainingActivity, trainingDurationInMinutes: Int,
    onTimeUpCallback: () -> Unit
) :
    TrainingTimer(activity, onTimeUpCallback) {

    override var allVisitsDuration = 0L
    /**
     * The value is computed in Int before widening: a 30-minute training gives 30 * 60 * 1000 =
     * 1,800,000 ms per round.
     */
    override val maxTrainingDuration = (trainingDurationInMinutes * 60 * 1000).toLong()


    init {
        var allTrainingVisitDuration = 0L
        // The row is saved at zero before the query below, so the sum counts only earlier visits
        // while the new row can still be picked up as the current one.
        orm?.save(CourseTrainingVisit(activity.trainingId, 0))

        val trainingVisitsCondition = PultusORMCondition.Builder()
            .eq("trainingId", activity.trainingId).build()

        orm?.find(CourseTrainingVisit(), trainingVisitsCondition)?.asSequence()?.forEach {
            it as CourseTrainingVisit
            allTrainingVisitDuration += it.visitDuration
            // The id ends on the last row the query returns, and the base class writes into that
            // row on every tick.
            currentVisitId = it.id
        }
        Log.d(
            "Timer", "Init, id :: $currentVisitId, " +
                    "allVisitDuration :: $allTrainingVisitDuration"
        )

        currentTrainingId = activity.trainingId
        allVisitsDuration = allTrainingVisitDuration
    }

    override fun updateCurrentVisit() {

        // This matches the one row chosen in init or resetTimer, and the whole running length of
        // the visit is written, not an increment.
        val updateCondition = PultusORMCondition.Builder().eq("id", currentVisitId).build()
        orm?.update(
            CourseTrainingVisit(),
            PultusORMUpdater.Builder().condition(updateCondition)
                .set("visitDuration", currentVisitDuration).build()
        )
    }

    override fun resetTimer() {
        currentVisitId = 0
        currentVisitDuration = 0L
        allVisitsDuration = 0L

        val condition = PultusORMCondition.Builder().eq("trainingId", currentTrainingId).build()
        // Removes every visit row of the training. A new zero row is saved, and taken as the
        // current visit, only if the delete succeeds.
        orm?.delete(CourseTrainingVisit(), condition, object : Callback {
            override fun onSuccess(type: PultusORMQuery.Type) {
                orm?.save(CourseTrainingVisit(currentTrainingId, 0))
                // The new row becomes the current visit, as in init.
                orm?.find(CourseTrainingVisit(), condition)?.forEach { currentVisitId = (it as CourseTrainingVisit).id }
            }

            override fun onFailure(type: PultusORMQuery.Type, exception: PultusORMException) {
            }
        })
        updateView()
    }
}
