/*
 * Defines the fifth course module by overriding two hooks of Module: the lesson count comes from
 * the shared COUNT_OF_REPEATS_SIXTY constant, and the training sequence is a fixed list built from
 * entries inherited from Module.
 */
package com.welrelio.reader.reader.ui.course.modules

import com.welrelio.reader.reader.ui.course.modules.moduleitems.Module
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleItem

class Module5 : Module() {
    override fun getCountOfLessons(): Int = COUNT_OF_REPEATS_SIXTY
    /**
     * Builds a fresh list on each call. Repeats such as the five shultTable_5x5_Black_Eyes entries
     * stay separate, giving 30 entries in four blank-line groups of 10, 6, 5 and 9. The third
     * group ends with dialogAfterPart1 and the last group ends with dialogAfterPart2.
     */
    override fun getModuleItems(): List<ModuleItem>
            = listOf(
        shultTable_5x5_Black_Eyes,
        shultTable_5x5_Black_Eyes,
        shultTable_5x5_Black_Eyes,
        shultTable_5x5_Black_Eyes,
        shultTable_5x5_Black_Eyes,
        rememberNumber,
        lineOfSight_LargeSize_8Dots,
        speedReading,
        pairsOfWords,
        pairsOfWords,

        shultTable_6x4_Black_Fullscreen_Eyes,
        shultTable_6x4_Black_Fullscreen_Eyes,
        shultTable_6x4_Black_Fullscreen_Eyes,
        shultTable_6x4_Black_Fullscreen_Eyes,
        shultTable_6x4_Black_Fullscreen_Eyes,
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
        stereoReading_10min,
        riddanceOfPronouncing_20min,
        dialogAfterPart2
    )
}
