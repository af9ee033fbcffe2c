/*
 * Defines the sixth course module with the same lesson-count constant and the same 30-entry layout
 * as Module5, but it uses the multicolor Shult tables.
 */
package com.welrelio.reader.reader.ui.course.modules

import com.welrelio.reader.reader.ui.course.modules.moduleitems.Module
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleItem

class Module6 : Module() {
    override fun getCountOfLessons(): Int = COUNT_OF_REPEATS_SIXTY
    /**
     * Compared with Module5, evenNumbers and pairsOfWords trade places: here the pair of
     * evenNumbers ends the first group and a single pairsOfWords ends the second. The remaining
     * groups are entry-for-entry identical to Module5, including the closing dialog entries.
     */
    override fun getModuleItems(): List<ModuleItem>
            = listOf(
        shultTable_5x5_Multicolor_Eyes,
        shultTable_5x5_Multicolor_Eyes,
        shultTable_5x5_Multicolor_Eyes,
        shultTable_5x5_Multicolor_Eyes,
        shultTable_5x5_Multicolor_Eyes,
        rememberNumber,
        lineOfSight_LargeSize_8Dots,
        speedReading,
        evenNumbers,
        evenNumbers,

        shultTable_6x4_Multicolor_Fullscreen_Eyes,
        shultTable_6x4_Multicolor_Fullscreen_Eyes,
        shultTable_6x4_Multicolor_Fullscreen_Eyes,
        shultTable_6x4_Multicolor_Fullscreen_Eyes,
        shultTable_6x4_Multicolor_Fullscreen_Eyes,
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
        stereoReading_10min,
        riddanceOfPronouncing_20min,
        dialogAfterPart2
    )
}
