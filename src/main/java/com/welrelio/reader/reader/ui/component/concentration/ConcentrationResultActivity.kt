/*
 * Shows the concentration test history stored in ConcentrationTable. On creation it loads every
 * stored row and treats the last row as the latest score. It then shows that score next to the
 * best one, with a marker icon when the latest matches the best. The rows are also drawn as a line
 * chart. The refresh menu action starts a new test and closes this screen, and the info action
 * opens a description dialog.
 */
package com.welrelio.reader.reader.ui.component.concentration

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.ViewPortHandler
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.ConcentrationTable
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.views.LineChartView

import kotterknife.bindView

import ninja.sakib.pultusorm.core.PultusORM

class ConcentrationResultActivity : BaseActivity() {

    override val showInterstitialAd: Boolean = false
    override val showBannerAd: Boolean = false

    private val tvScores: TextView by bindView(R.id.tvScores)
    private val tvBest: TextView by bindView(R.id.tvBest)
    private val ivBest: ImageView by bindView(R.id.ivBest)
    private val lchart: LineChart by bindView(R.id.lchart)
    private var orm: PultusORM? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_concentration_result
    }

    override fun initTypeface() {}

    override fun initListeners() {

    }

    override fun initPresenter() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        title = getString(R.string.concentration)
        orm = (applicationContext as App).dbInstance
        orm?.let {
            // Rows are used in the order find returns them; the code takes the last row as the
            // most recent result.
            val resultList: MutableList<ConcentrationTable> =
                it.find(ConcentrationTable()) as MutableList<ConcentrationTable>
            val best = getBestValue(resultList)
            // With no stored rows the latest score falls back to 0.
            val scores = if (resultList.size > 0)
                resultList[resultList.size - 1].scores
            else
                0
            tvBest.text = best.toString()
            tvScores.text = scores.toString()
            // Best is the largest score and at least 0, so this holds when the latest score equals
            // the best. With an empty list both values are 0, so the icon shows.
            if (best <= scores){
                ivBest.visibility = View.VISIBLE
            }else{
                ivBest.visibility = View.GONE
            }
            setChartViewData(resultList)
        }
    }

    private fun setChartViewData(resultList: List<ConcentrationTable>) {
        // Each row becomes one point, with its position as x and its score as y. For scores [3, 7,
        // 5] the points are (0,3), (1,7) and (2,5).
        val entries: MutableList<Entry> = ArrayList()
        for (i in resultList.indices) {
            entries.add(
                Entry(i.toFloat(), resultList[i].scores.toFloat())
            )
        }
        val dataSet = LineDataSet(entries, "")
        dataSet.color = ContextCompat.getColor(this, R.color.orange)
        dataSet.mode = LineDataSet.Mode.LINEAR
        dataSet.lineWidth = 1f
        dataSet.valueTextSize = 16f
        dataSet.setDrawCircleHole(false)
        dataSet.setCircleColor(Color.BLACK)
        dataSet.circleRadius = 4f
        dataSet.isHighlightEnabled = false
        // Point labels drop the fractional part, so a score stored as 7 shows as "7" rather than
        // "7.0".
        dataSet.valueFormatter = object : IValueFormatter {
            override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {
                return value.toInt().toString()
            }
        }
        val dataSets: MutableList<ILineDataSet> = ArrayList()
        dataSets.add(dataSet)
        val chartData = LineData(dataSets)
        val xAxis: XAxis = lchart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTH_SIDED
        // A granularity of 1 keeps x-axis labels on whole steps, which match the row indices.
        xAxis.granularity = 1f
        // Grid lines stay on both y axes, but their labels are hidden. The scores are read from
        // the point labels instead.
        val yAxis = lchart.axisLeft
        yAxis.setDrawLabels(false)
        yAxis.setDrawGridLines(true)
        val rightAxis = lchart.axisRight
        rightAxis.setDrawLabels(false)
        rightAxis.setDrawGridLines(true)
        lchart.description = null
        lchart.data = chartData
        lchart.invalidate()
    }

    private fun getTextList(list: List<ConcentrationTable>): ArrayList<LineChartView.Data?> {
        val textList = ArrayList<LineChartView.Data?>()
        list.asSequence().forEach { element ->
            textList.add(LineChartView.Data(element.scores))
        }
        return textList
    }

    /**
     * Running maximum starting at 0. The sequence is lazy, so each filter check compares against
     * the best value so far. For [3, 7, 5], best becomes 3, then 7, and 5 is skipped. It returns
     * 7. An empty or all-negative list gives 0.
     */
    private fun getBestValue(list: List<ConcentrationTable>): Int {
        var best = 0
        list.asSequence().filter { it.scores > best }.forEach { best = it.scores }
        return best
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        menu?.let {
            // Hides the third item of the shared menu, which this screen does not use.
            val item = menu.getItem(2)
            item?.isVisible = false
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The finish call takes this result screen off the back stack, so Back from the new
            // test does not return to these results.
            R.id.action_refresh -> {
                startActivity(Intent(this, ConcentrationActivity::class.java))
                finish()
            }
            R.id.action_info -> {
                val message = getString(R.string.concentration_description)
                showInfoDialog(message).show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
