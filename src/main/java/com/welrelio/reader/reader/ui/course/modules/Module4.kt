/*
 * Fixes the ordered exercise list for this module, 29 entries in three blocks. Each of the first
 * two blocks opens with five multicolor Schulte tables in shuffle and finger mode, 5x5 and then
 * 6x4 full screen. Even numbers take the place of pairs of words. The last block ends with
 * shuffled letters and a fifteen-minute sight-field run before the part-two dialog.
 */
package com.welrelio.reader.reader.ui.course.modules

import com.welrelio.reader.reader.ui.course.modules.moduleitems.Module
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleItem

class Module4 : Module() {
    override fun getModuleItems(): List<ModuleItem> {
        // Even numbers appear twice here, once at the end of the first block and once right after
        // the 6x4 tables. The two dialog entries close parts one and two.
        return listOf(
            shultTable_5x5_Multicolor_Shuffle_Finger,
            shultTable_5x5_Multicolor_Shuffle_Finger,
            shultTable_5x5_Multicolor_Shuffle_Finger,
            shultTable_5x5_Multicolor_Shuffle_Finger,
            shultTable_5x5_Multicolor_Shuffle_Finger,
            rememberNumber,
            lineOfSight_LargeSize_8Dots,
            speedReading,
            evenNumbers,

            shultTable_6x4_Multicolor_Fullscreen_Shuffle_Finger,
            shultTable_6x4_Multicolor_Fullscreen_Shuffle_Finger,
            shultTable_6x4_Multicolor_Fullscreen_Shuffle_Finger,
            shultTable_6x4_Multicolor_Fullscreen_Shuffle_Finger,
            shultTable_6x4_Multicolor_Fullscreen_Shuffle_Finger,
            evenNumbers,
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
            shuffledLetters_10min,
            sightField_15min,
            dialogAfterPart2
        )
    }

    /**
     * The lesson count is the shared sixty-repeats constant and does not depend on how many items
     * the list holds.
     */
    override fun getCountOfLessons(): Int {
        return COUNT_OF_REPEATS_SIXTY
    }
}
