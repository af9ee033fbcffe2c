/*
 * Chart value formatter that labels points as whole numbers; toInt truncates toward zero, so both
 * 7.0 and 7.9 show as "7".
 */
package com.welrelio.reader.reader.ui.component.rememberNumber

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler

internal object ChartValueFormatter: IValueFormatter {
    override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {
        return value.toInt().toString()
    }
}
