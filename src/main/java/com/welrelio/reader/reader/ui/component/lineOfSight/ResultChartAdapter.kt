/*
 * Feeds a Spark chart one point per LineOfSight entry. Each point's y value is a 0 to 100
 * percentage derived from the entry's founded and countMistakes.
 */
package com.welrelio.reader.reader.ui.component.lineOfSight

import com.welrelio.reader.reader.repositories.entities.LineOfSight
import com.robinhood.spark.SparkAdapter

class ResultChartAdapter(private var list: List<LineOfSight>) : SparkAdapter() {
    override fun getY(index: Int): Float {
        return calculateAccuracy(list[index].founded, list[index].countMistakes)
    }

    override fun getItem(index: Int) = list[index]
    override fun getCount() = list.size

    /**
     * Divides the smaller count by the larger and scales the result by 100 using integer division.
     * For example, founded 2 with mistakes 5 gives 40, and equal counts such as 4 and 4 give 100.
     */
    private fun calculateAccuracy(founded: Int, mistakes: Int): Float {
        return when {
            mistakes > founded -> {
                val accuracy = founded * 100 / mistakes
                accuracy.toFloat()
            }
            else -> {
                // With nothing found and no mistakes the accuracy is 0.
                val accuracy = if (founded == 0) 0 else mistakes * 100 / founded
                accuracy.toFloat()
            }
        }
    }
}
