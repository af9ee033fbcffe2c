/*
 * Fixes the ordered exercise list for this module, 29 entries in three blocks. Each of the first
 * two blocks opens with five black Schulte tables in shuffle and finger mode, 5x5 and then 6x4
 * full screen. The second block swaps the number exercises for pairs of words and two large
 * line-of-sight runs. The last block ends with mirrored words and a fifteen-minute fast-reading
 * run.
 */
package com.welrelio.reader.reader.ui.course.modules

import com.welrelio.reader.reader.ui.course.modules.moduleitems.Module
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleItem

class Module3 : Module() {
    override fun getModuleItems(): List<ModuleItem> {
        // Repeats are separate entries, so the large eight-dot line-of-sight item appears twice in
        // a row in the second block.
        return listOf(
            shultTable_5x5_Black_Shuffle_Finger,
            shultTable_5x5_Black_Shuffle_Finger,
            shultTable_5x5_Black_Shuffle_Finger,
            shultTable_5x5_Black_Shuffle_Finger,
            shultTable_5x5_Black_Shuffle_Finger,
            rememberNumber,
            lineOfSight_MediumSize_8Dots,
            speedReading,
            pairsOfWords,

            shultTable_6x4_Black_Fullscreen_Shuffle_Finger,
            shultTable_6x4_Black_Fullscreen_Shuffle_Finger,
            shultTable_6x4_Black_Fullscreen_Shuffle_Finger,
            shultTable_6x4_Black_Fullscreen_Shuffle_Finger,
            shultTable_6x4_Black_Fullscreen_Shuffle_Finger,
            pairsOfWords,
            lineOfSight_LargeSize_8Dots,
            lineOfSight_LargeSize_8Dots,
            speedReading,
            greenDot_10min,
            dialogAfterPart1,

            neuralAccelerator,
            rememberNumber,
            lineOfSight_MediumSize_8Dots,
            lineOfSight_LargeSize_8Dots,
            speedReading,
            greenDot_10min,
            mirroredWords_10min,
            fastReading_15min,
            dialogAfterPart2
        )
    }

    /**
     * Shares the sixty-repeats constant with the other modules, so changing that constant changes
     * the lesson count of all of them.
     */
    override fun getCountOfLessons(): Int {
        return COUNT_OF_REPEATS_SIXTY
    }
}
