/*
 * Maps elapsed training milliseconds to a speed: ten 20-minute steps, each starting at its own
 * value and rising by 50 every 20 seconds, with the whole 200-minute cycle repeating.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.stormMethod

class StormMethodRules {

    companion object {
        //20 min
        const val stepDuration = 1200000
        //20 sec
        const val subStepDuration = stepDuration / 60
        //50 words increment
        const val subStepIncrement = 50
        private val stepInitValues: Array<Int> = arrayOf(300, 350, 400, 450, 500, 450, 400, 450, 500, 550)

        /**
         * Example: 1,250,000 ms gives stage 1 (start 350) and a remainder of 50,000 ms, which is
         * sub-stage 2, so the result is 350 + 100 = 450. Within a step the sub-stage runs 0 to 59,
         * adding at most 2,950.
         */
        fun getCurrentSpeed(trainingDuration: Long): Int {

            val maxTrainingTime = stepDuration * stepInitValues.size

            var currentTrainingTime = trainingDuration

            // Wraps durations beyond 12,000,000 ms back into one cycle, like a modulo.
            while (currentTrainingTime >= maxTrainingTime) {
                currentTrainingTime -= maxTrainingTime
            }

            val currentStage = (currentTrainingTime / stepDuration).toInt()

            val currentSubStage = ((currentTrainingTime - (currentStage * stepDuration)) / subStepDuration).toInt()

            return stepInitValues[currentStage] + (currentSubStage * subStepIncrement)
        }
    }
}
