/*
 * Fixes the ordered exercise list for this module, 30 entries in three blocks. It follows the
 * first module's layout but uses multicolor Schulte tables, eight-dot line-of-sight items and
 * ten-minute green-dot runs. The last block adds a ten-minute no-vowels exercise before the
 * part-two dialog, which makes this the longest list here.
 */
package com.welrelio.reader.reader.ui.course.modules

import com.welrelio.reader.reader.ui.course.modules.moduleitems.Module
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleItem

class Module2 : Module() {
    override fun getModuleItems(): List<ModuleItem> {
        // Each of the five identical table entries in a block is its own run. Removing or
        // reordering entries changes what comes before each dialog that closes a part.
        return listOf(
            shultTable_5x5_Multicolor_Finger,
            shultTable_5x5_Multicolor_Finger,
            shultTable_5x5_Multicolor_Finger,
            shultTable_5x5_Multicolor_Finger,
            shultTable_5x5_Multicolor_Finger,
            rememberNumber,
            lineOfSight_SmallSize_8Dots,
            speedReading,
            pairsOfWords,

            shultTable_6x4_Multicolor_Fullscreen_Finger,
            shultTable_6x4_Multicolor_Fullscreen_Finger,
            shultTable_6x4_Multicolor_Fullscreen_Finger,
            shultTable_6x4_Multicolor_Fullscreen_Finger,
            shultTable_6x4_Multicolor_Fullscreen_Finger,
            rememberNumber,
            evenNumbers,
            lineOfSight_MediumSize_8Dots,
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
            noVowels_10min,
            dialogAfterPart2
        )
    }

    /**
     * Lesson count comes from the shared sixty-repeats constant, not from the length of the list
     * above.
     */
    override fun getCountOfLessons(): Int {
        return COUNT_OF_REPEATS_SIXTY
    }
}
