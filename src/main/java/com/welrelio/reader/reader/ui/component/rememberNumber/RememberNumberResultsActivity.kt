/*
 * Results screen for the remember-number exercise. It loads every stored RememberNumber record and
 * shows the last one as the current score and the highest as the best, with a badge when current
 * reaches best. It also plots every attempt on a line chart. When started with the module-training
 * extra, it shows a Continue button that returns result 210 plus a course score, and it empties
 * the menu; otherwise refresh restarts the exercise.
 */
package com.welrelio.reader.reader.ui.component.rememberNumber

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
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.RememberNumber
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.util.Prefs
import com.welrelio.reader.reader.views.LineChartView
import kotterknife.bindView
import ninja.sakib.pultusorm.core.PultusORM

class RememberNumberResultsActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_remember_number_results

    override val showBannerAd: Boolean = false

    override val showInterstitialAd: Boolean = false

    private var orm: PultusORM? = null

    private val tvScore: TextView by bindView(R.id.tvMistakes)

    private val tvBest: TextView by bindView(R.id.tvBest)

    private val lchart: LineChart by bindView(R.id.lchart)

    private var isModuleTraining = false

    private val ivBest: ImageView by bindView(R.id.ivBest)

    override fun initPresenter() {

    }

    override fun initTypeface() {

    }

    override fun initListeners() {
        findViewById<Button>(R.id.btnContinue).setOnClickListener {
            // 210 is the result code handed back to the activity that started this one.
            setResult(210)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.remember_number)
        setUpIconVisibility(true)


        orm = (applicationContext as App).dbInstance

        prefs = Prefs.getInstance(this)

        // Only the presence of the extra matters, not its value.
        isModuleTraining = intent?.hasExtra("IS_MODULE_TRAINING") ?: false

        if (isModuleTraining) {
            findViewById<Button>(R.id.btnContinue).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.course_score_container).visibility = View.VISIBLE
            // Falls back to 0 when the score extra is absent.
            findViewById<TextView>(R.id.tv_score).text = intent.getIntExtra("TRAINING_SCORE", 0).toString()
        }

        val currentOrm = orm
        if (currentOrm != null) {
            // The last record in the returned list is treated as the newest attempt, so at least
            // one stored result is expected here.
            val resultList = currentOrm.find(RememberNumber()) as MutableList<RememberNumber>
            val best = getMaxValue(resultList)
            val current = resultList[resultList.lastIndex].rightCount

            tvBest.text = best.toString()
            tvScore.text = current.toString()

            // Best is the maximum over all records, including the current one, so this holds only
            // when current ties the best. For example, results 4, 7, 7 give best 7 and current 7,
            // so the badge is shown.
            if (best <= current) {
                ivBest.visibility = View.VISIBLE
            } else {
                ivBest.visibility = View.GONE
            }

            setChartViewData(resultList)
        }
    }

    private fun setChartViewData(resultList: List<RememberNumber>) {
        val entries = ArrayList<Entry>()

        for (i in resultList.indices) {
            // X is the attempt index and Y its right count; three results plot at x 0, 1 and 2.
            entries.add(Entry(i.toFloat(), resultList[i].rightCount.toFloat()))
        }

        val vl = LineDataSet(entries, "")
        vl.color = resources.getColor(R.color.orange)
        vl.mode = LineDataSet.Mode.LINEAR
        vl.lineWidth = 1f
        vl.valueTextSize = 16f
        vl.setDrawCircleHole(false)
        vl.circleColor = Color.BLACK
        vl.circleRadius = 4f
        vl.isHighlightEnabled = false
        vl.valueFormatter = ChartValueFormatter

        val dataSets = ArrayList<ILineDataSet>()
        dataSets.add(vl)

        val data = LineData(dataSets)

        val xAxis: XAxis = lchart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTH_SIDED
        // Granularity 1 keeps axis labels on whole attempt indices.
        xAxis.granularity = 1f

        val yAxisLeft = lchart.axisLeft
        yAxisLeft.setDrawLabels(false)
        yAxisLeft.setDrawGridLines(true)

        val yAxisRight = lchart.axisRight
        yAxisRight.setDrawLabels(false)
        yAxisRight.setDrawGridLines(true)

        // A null description removes the chart's corner description text.
        lchart.description = null
        lchart.data = data
        lchart.invalidate()
    }

    private fun getTextList(resultList: List<RememberNumber>): ArrayList<LineChartView.Data> {
        val textList = ArrayList<LineChartView.Data>()
        resultList.asSequence().forEach { item -> textList.add(LineChartView.Data(item.rightCount)) }
        return textList
    }

    /**
     * Starts at 0, so an empty list or all non-positive counts return 0. The lazy sequence checks
     * each item against the running max, so 3, 5, 4 gives 5.
     */
    private fun getMaxValue(resultList: List<RememberNumber>): Int {
        var max = 0
        resultList.asSequence().filter { it.rightCount > max }.forEach { max = it.rightCount }
        return max
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> showInfoDialog(getString(R.string.remember_number_description)).show()
            R.id.action_refresh -> {
                // Starts a fresh exercise and drops this results screen.
                startActivity(Intent(this, RememberNumberActivity::class.java))
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Module mode hides all items; otherwise only the item at position 2 is hidden.
        if (isModuleTraining) {
            menu?.clear()
        } else {
            menu?.getItem(2)?.isVisible = false
        }

        return super.onPrepareOptionsMenu(menu)
    }
}
