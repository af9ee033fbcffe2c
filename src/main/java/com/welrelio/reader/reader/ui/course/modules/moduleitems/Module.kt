/*
 * Defines an abstract course module whose subclasses supply a list of items and a lesson count,
 * together with a shared catalogue of preconfigured trainings and dialogs those subclasses can
 * pick from. Each training pairs an activity class with a map of option keys to values. This lets
 * one activity yield many variants that differ only in size, duration or flags. The catalogue
 * lives in the companion object, so every subclass that lists an entry refers to the same instance
 * and the same mutable map.
 */
package com.welrelio.reader.reader.ui.course.modules.moduleitems

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.component.evenNumbers.EvenNumbersActivity
import com.welrelio.reader.reader.ui.component.greenDotActivity.GreenDotActivity
import com.welrelio.reader.reader.ui.component.lineOfSight.LineOfSightActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.NeuralAcceleratorStartActivity
import com.welrelio.reader.reader.ui.component.pairsOfWords.PairsOfWordsActivity
import com.welrelio.reader.reader.ui.component.rememberNumber.RememberNumberActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteNew.ShultTableActivity
import com.welrelio.reader.reader.ui.component.speedReading.SpeedReadingActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity

/**
 * Subclasses decide which catalogue entries make up a course and in what order. Both answers come
 * from the two abstract methods, and this base class holds no state of its own.
 */
abstract class Module {
    /**
     * Returns the items of the module as a List, so their order is the order the subclass builds
     * it in. Entries taken from the companion are shared objects rather than fresh copies.
     */
    abstract fun getModuleItems(): List<ModuleItem>
    /**
     * Reported separately from getModuleItems, so nothing here ties the lesson count to the size
     * of the item list.
     */
    abstract fun getCountOfLessons(): Int

    companion object {

        /**
         * Durations are plain Int minutes, stored under the "TRAINING_DURATION_IN_MINUTES" key by
         * the library and green dot trainings below.
         */
        private const val DURATION_FIVE_MINUTES = 5
        private const val DURATION_TEN_MINUTES = 10
        private const val DURATION_FIFTEEN_MINUTES = 15
        private const val DURATION_TWENTY_MINUTES = 20
        /**
         * Unlike the duration constants this one is public, so code outside the companion can read
         * it.
         */
        const val COUNT_OF_REPEATS_SIXTY = 60

        /**
         * A 5x5 grid gives 25 cells. Both USE_ONLY_EYES and IS_MULTI_COLOR are set to true here,
         * while SHUFFLE_ON_TOUCH and IN_FULL_SCREEN are left out of the map entirely.
         */
        val shultTable_5x5_Multicolor_Eyes = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 5,
                ShultTableActivity.NUMBER_OF_COLUMNS to 5,
                ShultTableActivity.USE_ONLY_EYES to true,
                ShultTableActivity.IS_MULTI_COLOR to true
            )
        )

        /**
         * This matches the multicolor eyes variant without the IS_MULTI_COLOR key. The key is
         * absent rather than set to false, so ShultTableActivity's handling of a missing key
         * applies.
         */
        val shultTable_5x5_Black_Eyes = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 5,
                ShultTableActivity.NUMBER_OF_COLUMNS to 5,
                ShultTableActivity.USE_ONLY_EYES to true
            )
        )

        /**
         * Only the grid size is given, so every optional flag is absent from the map.
         */
        val shultTable_5x5_Black_Finger = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 5,
                ShultTableActivity.NUMBER_OF_COLUMNS to 5
            )
        )

        /**
         * This is the only 5x5 variant that combines IS_MULTI_COLOR with SHUFFLE_ON_TOUCH.
         */
        val shultTable_5x5_Multicolor_Shuffle_Finger = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 5,
                ShultTableActivity.NUMBER_OF_COLUMNS to 5,
                ShultTableActivity.IS_MULTI_COLOR to true,
                ShultTableActivity.SHUFFLE_ON_TOUCH to true
            )
        )

        val shultTable_5x5_Multicolor_Finger = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 5,
                ShultTableActivity.NUMBER_OF_COLUMNS to 5,
                ShultTableActivity.IS_MULTI_COLOR to true
            )
        )

        /**
         * This shuffle variant has no colour key, so it differs from the one above by a single
         * missing entry.
         */
        val shultTable_5x5_Black_Shuffle_Finger = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 5,
                ShultTableActivity.NUMBER_OF_COLUMNS to 5,
                ShultTableActivity.SHUFFLE_ON_TOUCH to true
            )
        )

        /**
         * Rows are 4 and columns are 6, so the "6x4" in the name reads as columns by rows. That
         * gives 4 × 6 = 24 cells. Every 6x4 variant also sets IN_FULL_SCREEN.
         */
        val shultTable_6x4_Multicolor_Fullscreen_Eyes = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 4,
                ShultTableActivity.NUMBER_OF_COLUMNS to 6,
                ShultTableActivity.USE_ONLY_EYES to true,
                ShultTableActivity.IS_MULTI_COLOR to true,
                ShultTableActivity.IN_FULL_SCREEN to true
            )
        )

        /**
         * This is the eyes variant above without USE_ONLY_EYES.
         */
        val shultTable_6x4_Multicolor_Fullscreen_Finger = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 4,
                ShultTableActivity.NUMBER_OF_COLUMNS to 6,
                ShultTableActivity.IS_MULTI_COLOR to true,
                ShultTableActivity.IN_FULL_SCREEN to true
            )
        )

        /**
         * Both colour and shuffle keys are absent, leaving size, eyes and full screen.
         */
        val shultTable_6x4_Black_Fullscreen_Eyes = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 4,
                ShultTableActivity.NUMBER_OF_COLUMNS to 6,
                ShultTableActivity.USE_ONLY_EYES to true,
                ShultTableActivity.IN_FULL_SCREEN to true
            )
        )

        /**
         * Only size and IN_FULL_SCREEN are set here.
         */
        val shultTable_6x4_Black_Fullscreen_Finger = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 4,
                ShultTableActivity.NUMBER_OF_COLUMNS to 6,
                ShultTableActivity.IN_FULL_SCREEN to true
            )
        )

        /**
         * This carries the most keys of any 6x4 variant: size, colour, full screen and shuffle.
         */
        val shultTable_6x4_Multicolor_Fullscreen_Shuffle_Finger = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 4,
                ShultTableActivity.NUMBER_OF_COLUMNS to 6,
                ShultTableActivity.IS_MULTI_COLOR to true,
                ShultTableActivity.IN_FULL_SCREEN to true,
                ShultTableActivity.SHUFFLE_ON_TOUCH to true
            )
        )

        /**
         * This is the shuffle variant without IS_MULTI_COLOR.
         */
        val shultTable_6x4_Black_Fullscreen_Shuffle_Finger = ModuleTraining(
            ShultTableActivity::class.java,
            hashMapOf(
                ShultTableActivity.NUMBER_OF_ROWS to 4,
                ShultTableActivity.NUMBER_OF_COLUMNS to 6,
                ShultTableActivity.IN_FULL_SCREEN to true,
                ShultTableActivity.SHUFFLE_ON_TOUCH to true
            )
        )

        /**
         * The line of sight options use literal string keys instead of constants from
         * LineOfSightActivity. A key spelled differently from what that activity reads would
         * simply be missing. Each variant sets exactly one BOARD_SIZE_* key and one FIELD_TYPE_*
         * key to true.
         */
        val lineOfSight_SmallSize_4Dots = ModuleTraining(
            LineOfSightActivity::class.java,
            hashMapOf(
                "BOARD_SIZE_SMALL" to true,
                "FIELD_TYPE_4_DOTS" to true
            )
        )

        /**
         * The board size is the same as the previous entry, with the 8-dot field type in place of
         * the 4-dot one.
         */
        val lineOfSight_SmallSize_8Dots = ModuleTraining(
            LineOfSightActivity::class.java,
            hashMapOf(
                "BOARD_SIZE_SMALL" to true,
                "FIELD_TYPE_8_DOTS" to true
            )
        )

        /**
         * This pairs the medium board with the 4-dot field.
         */
        val lineOfSight_MediumSize_4Dots = ModuleTraining(
            LineOfSightActivity::class.java,
            hashMapOf(
                "BOARD_SIZE_MEDIUM" to true,
                "FIELD_TYPE_4_DOTS" to true
            )
        )

        /**
         * This pairs the medium board with the 8-dot field.
         */
        val lineOfSight_MediumSize_8Dots = ModuleTraining(
            LineOfSightActivity::class.java,
            hashMapOf(
                "BOARD_SIZE_MEDIUM" to true,
                "FIELD_TYPE_8_DOTS" to true
            )
        )

        /**
         * This pairs the large board with the 4-dot field.
         */
        val lineOfSight_LargeSize_4Dots = ModuleTraining(
            LineOfSightActivity::class.java,
            hashMapOf(
                "BOARD_SIZE_LARGE" to true,
                "FIELD_TYPE_4_DOTS" to true
            )
        )

        /**
         * This pairs the large board with the 8-dot field, the last of the six size and field
         * combinations.
         */
        val lineOfSight_LargeSize_8Dots = ModuleTraining(
            LineOfSightActivity::class.java,
            hashMapOf(
                "BOARD_SIZE_LARGE" to true,
                "FIELD_TYPE_8_DOTS" to true
            )
        )

        // Library trainings: "next_activity" holds the exercise code passed to the library screen
        val stereoReading_10min = ModuleTraining(
            LibraryActivity::class.java,
            hashMapOf(
                "next_activity" to 8,
                "TRAINING_DURATION_IN_MINUTES" to DURATION_TEN_MINUTES
            )
        )

        /**
         * Every library training carries both keys, "next_activity" as an Int code and a duration.
         * Library variants differ only in those two values.
         */
        val riddanceOfPronouncing_20min = ModuleTraining(
            LibraryActivity::class.java,
            hashMapOf(
                "next_activity" to 7,
                "TRAINING_DURATION_IN_MINUTES" to DURATION_TWENTY_MINUTES
            )
        )

        /**
         * This one uses the fifteen-minute duration.
         */
        val sightField_15min = ModuleTraining(
            LibraryActivity::class.java,
            hashMapOf(
                "next_activity" to 5,
                "TRAINING_DURATION_IN_MINUTES" to DURATION_FIFTEEN_MINUTES
            )
        )

        /**
         * This has the same duration as stereoReading_10min but a different exercise code.
         */
        val mirroredWords_10min = ModuleTraining(
            LibraryActivity::class.java,
            hashMapOf(
                "next_activity" to 4,
                "TRAINING_DURATION_IN_MINUTES" to DURATION_TEN_MINUTES
            )
        )

        /**
         * This is the second fifteen-minute library training.
         */
        val fastReading_15min = ModuleTraining(
            LibraryActivity::class.java,
            hashMapOf(
                "next_activity" to 9,
                "TRAINING_DURATION_IN_MINUTES" to DURATION_FIFTEEN_MINUTES
            )
        )

        /**
         * This is a ten-minute library training with its own exercise code.
         */
        val shuffledLetters_10min = ModuleTraining(
            LibraryActivity::class.java,
            hashMapOf(
                "next_activity" to 3,
                "TRAINING_DURATION_IN_MINUTES" to DURATION_TEN_MINUTES
            )
        )

        /**
         * No two library entries here share a "next_activity" value.
         */
        val noVowels_10min = ModuleTraining(
            LibraryActivity::class.java,
            hashMapOf(
                "next_activity" to 1,
                "TRAINING_DURATION_IN_MINUTES" to DURATION_TEN_MINUTES
            )
        )

        /**
         * Green dot trainings pass only a duration, with no "next_activity" key, because they open
         * GreenDotActivity directly.
         */
        val greenDot_5min = ModuleTraining(
            GreenDotActivity::class.java,
            hashMapOf("TRAINING_DURATION_IN_MINUTES" to DURATION_FIVE_MINUTES)
        )

        /**
         * This is the same activity as greenDot_5min, with the duration doubled to ten minutes.
         */
        val greenDot_10min = ModuleTraining(
            GreenDotActivity::class.java,
            hashMapOf("TRAINING_DURATION_IN_MINUTES" to DURATION_TEN_MINUTES)
        )

        /**
         * An empty HashMap means no options are passed. The map is still mutable and shared by
         * every module that lists this entry.
         */
        val neuralAccelerator = ModuleTraining(
            NeuralAcceleratorStartActivity::class.java,
            HashMap()
        )

        /**
         * This opens SpeedReadingActivity with no options.
         */
        val speedReading = ModuleTraining(
            SpeedReadingActivity::class.java,
            HashMap()
        )

        /**
         * This opens RememberNumberActivity with an empty option map.
         */
        val rememberNumber = ModuleTraining(
            RememberNumberActivity::class.java,
            HashMap()
        )

        /**
         * This opens EvenNumbersActivity with no options.
         */
        val evenNumbers = ModuleTraining(
            EvenNumbersActivity::class.java,
            HashMap()
        )

        /**
         * This is the last training in the catalogue and also takes no options.
         */
        val pairsOfWords = ModuleTraining(
            PairsOfWordsActivity::class.java,
            HashMap()
        )

        /**
         * The dialog takes two string resource ids, a title and then a message. Both are resolved
         * wherever the dialog is shown.
         */
        val dialogAfterPart1 = ModuleDialog(
            R.string.course_module_dialog_title_congrats,
            R.string.course_module_dialog_message_finished_step_1
        )

        /**
         * This uses the same title as dialogAfterPart1 and differs only in its message resource.
         */
        val dialogAfterPart2 = ModuleDialog(
            R.string.course_module_dialog_title_congrats,
            R.string.course_module_dialog_message_finished_step_2
        )
    }
}
