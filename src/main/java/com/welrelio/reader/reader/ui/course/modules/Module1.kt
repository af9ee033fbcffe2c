/*
 * Fixes the ordered exercise list for this module, 29 entries in three blocks. The first two
 * blocks each open with five runs of a black Schulte table with finger mode, 5x5 and then 6x4 full
 * screen, and the second ends with the part-one dialog. The third block starts with the neural
 * accelerator and ends with the part-two dialog.
 */
package com.welrelio.reader.reader.ui.course.modules

import com.welrelio.reader.reader.ui.course.modules.moduleitems.Module
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleItem

class Module1 : Module() {
    override fun getModuleItems(): List<ModuleItem> {
        // Each repeat is its own list entry, so the five identical table entries give five runs in
        // a row, and removing one shortens the block. Order matters because the two dialog entries
        // close each part.
        return listOf(
            shultTable_5x5_Black_Finger,
            shultTable_5x5_Black_Finger,
            shultTable_5x5_Black_Finger,
            shultTable_5x5_Black_Finger,
            shultTable_5x5_Black_Finger,
            rememberNumber,
            lineOfSight_SmallSize_4Dots,
            speedReading,
            pairsOfWords,

            shultTable_6x4_Black_Fullscreen_Finger,
            shultTable_6x4_Black_Fullscreen_Finger,
            shultTable_6x4_Black_Fullscreen_Finger,
            shultTable_6x4_Black_Fullscreen_Finger,
            shultTable_6x4_Black_Fullscreen_Finger,
            rememberNumber,
            evenNumbers,
            lineOfSight_MediumSize_4Dots,
            lineOfSight_LargeSize_4Dots,
            speedReading,
            greenDot_5min,
            dialogAfterPart1,

            neuralAccelerator,
            rememberNumber,
            lineOfSight_MediumSize_4Dots,
            lineOfSight_LargeSize_4Dots,
            speedReading,
            greenDot_5min,
            shuffledLetters_10min,
            dialogAfterPart2
        )
    }

    /**
     * Uses the shared sixty-repeats constant, the same one every module shown here returns,
     * instead of a number of its own.
     */
    override fun getCountOfLessons(): Int {
        return COUNT_OF_REPEATS_SIXTY
    }
}
