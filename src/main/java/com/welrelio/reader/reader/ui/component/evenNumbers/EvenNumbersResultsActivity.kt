/*
 * Shows the results of the even-numbers game, reading every saved EvenNumbers record from the
 * app's PultusORM instance in onCreate. The last record's score is shown as the current score
 * beside the running best, and all records are drawn in order as a line chart. When launched with
 * the IS_MODULE_TRAINING extra, the screen also shows a training score and a continue button that
 * closes it with a result code. That flag also decides how the options menu is trimmed in
 * onPrepareOptionsMenu.
 */
package com.welrelio.reader.reader.ui.component.evenNumbers

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.EvenNumbers
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.views.LineChartView

import kotlinx.android.synthetic.main.activity_even_numbers_results.*

import kotterknife.bindView

import ninja.sakib.pultusorm.core.PultusORM

class EvenNumbersResultsActivity : BaseActivity() {

    /**
     * Set once in onCreate and read again when the options menu is prepared, so training mode also
     * changes the menu.
     */
    private var isModuleTraining: Boolean = false
    /**
     * Taken from the App instance in onCreate; if it is null, the score views and chart are never
     * filled.
     */
    private var orm: PultusORM? = null

    override val showInterstitialAd: Boolean = false
    override val showBannerAd: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_even_numbers_results
    }

    override fun initPresenter() {

    }

    private val tvScore: TextView by bindView(R.id.tvScore)
    private val tvBest: TextView by bindView(R.id.tvBest)
    private val ivBest: ImageView by bindView(R.id.ivBest)
    private val lchart: LineChart by bindView(R.id.lchart)

    override fun initListeners() {
        btnContinue.setOnClickListener {
            // Hands result code 210 back to the launching activity before closing.
            setResult(210)
            finish()
        }
    }

    override fun initTypeface() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.even_numbers)

        setUpIconVisibility(true)

        orm = (applicationContext as App).dbInstance

        // Only the presence of the extra counts, not its value: an extra holding false still turns
        // training mode on.
        isModuleTraining = intent?.hasExtra("IS_MODULE_TRAINING") ?: false

        if (isModuleTraining) {
            btnContinue.visibility = View.VISIBLE

            course_score_container.visibility = View.VISIBLE
            // Falls back to 0 when TRAINING_SCORE is missing.
            tv_score.text = intent.getIntExtra("TRAINING_SCORE", 0).toString()
        }


        orm?.let {
            val list = it.find(EvenNumbers()) as MutableList<EvenNumbers>
            // With no saved records the score texts, star and chart keep their layout defaults.
            if (list.isNotEmpty()) {
                val best = getBestValue(list)
                // The latest result is taken to be the last record in the order the ORM returns
                // them.
                val scores = list.last().scores

                tvBest.text = String.format(getString(R.string.best_s), best)

                tvScore.text = String.format(getString(R.string.scores_s), scores)

                val display = windowManager.defaultDisplay
                val textList = getTextList(list)
                // Best is a maximum over every record, including the last, so the star appears
                // only when the latest score equals the best: scores 3, 7, 7 show it, while 3, 7,
                // 5 hide it.
                if (best <= scores) {
                    ivBest.visibility = View.VISIBLE
                } else {
                    ivBest.visibility = View.GONE
                }

                Log.e("TAG RESULTS", "${textList.size} ${display.width}")

                setChartViewData(list)
            }
        }
    }

    private fun setChartViewData(evenNumbersResultList: List<EvenNumbers>) {
        val values = ArrayList<Entry>()

        // Each record becomes one point, with its list index as x and its score as y, so scores
        // [4, 9] give the points (0, 4) and (1, 9).
        for (i in 0 until evenNumbersResultList.size) {
            values.add(Entry(i.toFloat(), evenNumbersResultList[i].scores.toFloat()))
        }

        val set1: LineDataSet = LineDataSet(values, "")

        set1.color = resources.getColor(R.color.orange)
        set1.mode = LineDataSet.Mode.LINEAR
        set1.lineWidth = 1f
        set1.valueTextSize = 16f
        set1.setDrawCircleHole(false)
        set1.setCircleColor(Color.BLACK)
        set1.setCircleRadius(4f)
        set1.isHighlightEnabled = false
        // Drops any fraction from point labels, so a y value of 9.0 is labelled "9".
        set1.valueFormatter =
            IValueFormatter { value, entry, dataSetIndex, viewPortHandler -> value.toInt().toString() }

        val dataSets = ArrayList<ILineDataSet>()
        dataSets.add(set1)

        val data = LineData(dataSets)

        val xAxis = lchart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTH_SIDED
        // A granularity of 1 keeps x-axis labels on whole record indices.
        xAxis.granularity = 1f

        val yAxisL = lchart.axisLeft
        // Both y axes hide their labels but keep grid lines, leaving the score values to the point
        // labels.
        yAxisL.setDrawLabels(false)
        yAxisL.setDrawGridLines(true)

        val yAxisR = lchart.axisRight
        yAxisR.setDrawLabels(false)
        yAxisR.setDrawGridLines(true)


        lchart.description = null

        lchart.data = data
        // Forces a redraw so the new data appears straight away.
        lchart.invalidate()

    }

    private fun getTextList(list: MutableList<EvenNumbers>): ArrayList<LineChartView.Data> {
        val textList = arrayListOf<LineChartView.Data>()
        // Wraps each record's score in a LineChartView.Data, keeping the list order.
        list.asSequence().mapTo(textList) { LineChartView.Data(it.scores) }

        return textList
    }

    // Running maximum: the filter sees the updated best for each following element
    private fun getBestValue(list: MutableList<EvenNumbers>): Int {
        // Starting from 0 means an empty list, or one whose scores are all 0 or below, returns 0.
        var best: Int = 0
        list.asSequence().filter {
            it.scores > best
        }.forEach { best = it.scores }

        return best
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                // Starts a fresh game and finishes this screen so it does not stay on the back
                // stack.
                startActivity(Intent(this, EvenNumbersActivity::class.java))
                finish()
            }

            R.id.action_info -> {
                showInfoDialog(getString(R.string.even_numbers_description)).show()
            }
        }
        // The base class still receives every item, including the two handled here.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (isModuleTraining) {
            // Training mode removes every menu item.
            menu?.clear()
        } else {
            // Outside training mode, only the item at index 2 is hidden.
            val item = menu?.getItem(2)
            item?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }
}
