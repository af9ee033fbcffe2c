/*
 * A custom View with no drawing code of its own, plus a nested holder for one integer value.
 */
package com.welrelio.reader.reader.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

class LineChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    class Data(val value: Int)
}
