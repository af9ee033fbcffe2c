/*
 * Shows the results screen for the word-pairs exercise. It reads all stored WordPairs records
 * through the app's PultusORM instance, treats the last record's scores as the current result and
 * the highest as the best, and plots every score as a line chart in list order. With the
 * IS_MODULE_TRAINING extra it also shows a continue button and a course score read from
 * TRAINING_SCORE; that button finishes with result code 210. The options menu restarts the
 * exercise or opens the info dialog.
 */
package com.welrelio.reader.reader.ui.component.pairsOfWords

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.WordPairs
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.views.LineChartView
import kotterknife.bindView
import ninja.sakib.pultusorm.core.PultusORM

class PairsOfWordsResultsActivity : BaseActivity() {

    private val tvScore: TextView by bindView(R.id.tvScore)
    private val tvBest: TextView by bindView(R.id.tvBest)
    private val ivBest: ImageView by bindView(R.id.ivBest)

    private val lchart : LineChart by bindView(R.id.lchart)

    /**
     * Set once in onCreate from the App's dbInstance; when it is null, no stored results are read
     * and the zero placeholders stay.
     */
    private var orm: PultusORM? = null

    /**
     * True when the launching intent carries IS_MODULE_TRAINING, whatever its value.
     */
    private var isModuleTraining = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.pairs_of_words)
        setUpIconVisibility(true)

        orm = (applicationContext as App).dbInstance

        // Placeholders of 0, replaced below only when at least one stored result exists.
        tvBest.text = String.format(getString(R.string.best_s), 0)
        tvScore.text = String.format(getString(R.string.scores_s), 0)

        intent?.let {
            isModuleTraining = intent.hasExtra("IS_MODULE_TRAINING")
            if (isModuleTraining) {
                findViewById<Button>(R.id.btnContinue).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.course_score_container).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_score).text = intent.getIntExtra("TRAINING_SCORE", 0).toString()
            }
        }

        orm?.let {
            // The last element of the returned list is taken as the run just finished, so the list
            // order decides which score counts as current.
            val results = orm?.find(WordPairs()) as MutableList<WordPairs>
            if (results.isNotEmpty()) {
                val currentResult = results[results.size - 1].scores
                val bestResult = getBestValue(results)

                tvBest.text = String.format(getString(R.string.best_s), bestResult)
                tvScore.text = String.format(getString(R.string.scores_s), currentResult)

                val display = windowManager.defaultDisplay
                // bestResult is the maximum over the same list, so the icon appears only when the
                // latest score ties the best. For example, scores 3, 7, 7 give best 7 and current
                // 7, so the icon shows; scores 3, 7, 5 hide it.
                if (bestResult <= currentResult) {
                    ivBest.visibility = View.VISIBLE
                } else {
                    ivBest.visibility = View.GONE
                }

                setChartViewData(results)
            }
        }
    }

    private fun setChartViewData(resultList: List<WordPairs>) {
        val values = ArrayList<Entry>()

        // The x value is the record's position and the y value its score, so three records plot at
        // x = 0, 1 and 2.
        for (i in resultList.indices) {
            values.add(Entry(i.toFloat(), resultList[i].scores.toFloat()))
        }

        val line1 = LineDataSet(values, "")
        line1.color = resources.getColor(R.color.orange)
        line1.mode = LineDataSet.Mode.LINEAR
        line1.lineWidth = 1f
        line1.valueTextSize = 16f
        line1.setDrawCircleHole(false)
        line1.circleColor = Color.BLACK
        line1.circleRadius = 4f
        line1.isHighlightEnabled = false

        // Drops the fractional part of each point label, so a value of 12.0 is drawn as "12".
        line1.valueFormatter = IValueFormatter { value, entry, dataSetIndex, viewPortHandler -> value.toInt().toString() }

        val dataSets = ArrayList<ILineDataSet>()
        dataSets.add(line1) // add the data sets

        val data = LineData(dataSets)

        val xAxis = lchart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTH_SIDED
        // A granularity of 1 keeps x-axis labels on whole record indices.
        xAxis.granularity = 1f

        val leftAxis : YAxis = lchart.getAxisLeft()
        leftAxis.setDrawLabels(false)
        leftAxis.setDrawGridLines(true)
        val rightAxis : YAxis = lchart.getAxisRight()
        rightAxis.setDrawLabels(false)
        rightAxis.setDrawGridLines(true)

        lchart.setDescription(null)
        lchart.setData(data)
        // Redraws the chart with the data set above.
        lchart.invalidate()
    }

    private fun getTextList(resultList: List<WordPairs>): ArrayList<LineChartView.Data> {

        val dataList: ArrayList<LineChartView.Data> = ArrayList()
        resultList.asSequence().map {
            // map runs lazily on a sequence, so the trailing toList is what actually performs the
            // adds.
            dataList.add(element = LineChartView.Data(it.scores))
        }.toList()

        return dataList
    }

    /**
     * Keeps a running maximum that starts at 0. Because the sequence is lazy, each filter check
     * sees the latest bestResult: for 5, 3, 8 it takes 5, skips 3, then takes 8. An empty list or
     * all scores at or below 0 return 0.
     */
    private fun getBestValue(resultList: List<WordPairs>): Int {
        var bestResult = 0
        resultList.asSequence().filter { it.scores > bestResult }.map {
            bestResult = (it.scores)
        }.toList()
        return bestResult
    }

    override val showInterstitialAd: Boolean
        get() = false

    override val showBannerAd: Boolean
        get() = false

    override fun getLayoutId(): Int
        = R.layout.activity_even_numbers_results

    override fun initPresenter() {
    }

    override fun initListeners() {

        findViewById<Button>(R.id.btnContinue).setOnClickListener {
            // Result code 210 tells the caller this screen was left through the continue button.
            setResult(210)
            finish()
        }
    }

    override fun initTypeface() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                // Starts a fresh exercise and finishes this screen, so Back does not return to the
                // old results.
                startActivity(Intent(this@PairsOfWordsResultsActivity, PairsOfWordsActivity::class.java))
                finish()
            }
            R.id.action_info -> {
                showInfoDialog(getString(R.string.word_pairs_description)).show()
            }
        }
        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides the third menu item, so the menu must hold at least three items when this runs.
        menu?.getItem(2)?.isVisible = false
        return super.onPrepareOptionsMenu(menu)
    }

}
