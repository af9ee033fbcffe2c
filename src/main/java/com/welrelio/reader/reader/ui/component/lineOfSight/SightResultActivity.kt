/*
 * Shows the outcome of the latest line-of-sight round, read from the stored LineOfSight records,
 * and charts the accuracy of every stored round. onCreate loads all records from the ORM and fills
 * the mistakes, found and accuracy text from the last one. It shows the best-result icon when no
 * stored round scored higher, then setChartViewData plots one point per record. calculateAccuracy
 * is the one formula behind the text, the best check and the chart. The IS_MODULE_TRAINING extra
 * adds a score and a continue button and empties the options menu.
 */
package com.welrelio.reader.reader.ui.component.lineOfSight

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
import com.welrelio.reader.reader.repositories.entities.LineOfSight
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.util.Fonts
import kotlinx.android.synthetic.main.activity_sight_result.*
import kotterknife.bindView
import ninja.sakib.pultusorm.core.PultusORM

class SightResultActivity : BaseActivity() {

    override fun initListeners() {
        // Continue is made visible only in training mode; it hands result code 210 back to the
        // caller and closes the screen.
        btnContinue.setOnClickListener {
            setResult(210)
            finish()
        }
    }

    private val tvAccuracy: TextView by bindView(R.id.tvAccuracy)
    private val tvAccuracyLabel: TextView by bindView(R.id.tvAccuracyLabel)
    private val tvMistakes: TextView by bindView(R.id.tvMistakes)
    private val tvMistakesLabel: TextView by bindView(R.id.tvMistakesLabel)
    private val tvFounded: TextView by bindView(R.id.tvBest)
    private val tvFoundedLabel: TextView by bindView(R.id.tvBestLabel)

    private val ivBest: ImageView by bindView(R.id.ivBest)

    private val lchart: LineChart by bindView(R.id.lchart)
    private var orm: PultusORM? = null
    private var isModuleTraining: Boolean = false

    override fun initTypeface() {
        tvAccuracy.typeface = Fonts.Roboto.regular(this)
        tvAccuracyLabel.typeface = Fonts.Roboto.regular(this)
        tvFounded.typeface = Fonts.Roboto.regular(this)
        tvFoundedLabel.typeface = Fonts.Roboto.regular(this)
        tvMistakes.typeface = Fonts.Roboto.regular(this)
        tvMistakesLabel.typeface = Fonts.Roboto.regular(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.line_of_sight)
        setUpIconVisibility(true)
        orm = (applicationContext as App).dbInstance
        // Only the presence of the extra matters, not its value; a null intent counts as not
        // training.
        isModuleTraining = intent?.hasExtra("IS_MODULE_TRAINING") ?: false

        if (isModuleTraining) {
            btnContinue.visibility = View.VISIBLE
            course_score_container.visibility = View.VISIBLE
            // The score is supplied by the caller and shows 0 when the extra is absent.
            tv_score.text = intent.getIntExtra("TRAINING_SCORE", 0).toString()
        }

        orm?.apply {
            // Records are used in the order find returns them, and the last one is treated as the
            // round just played.
            val resultList = find(LineOfSight()) as MutableList<LineOfSight>
            // Needs at least one stored record: on an empty list lastIndex is -1 and the lookup
            // throws.
            val lastSet = resultList[resultList.lastIndex]
            tvMistakes.text = "${lastSet.countMistakes}"
            tvFounded.text = "${lastSet.founded}"
            tvAccuracy.text = "${calculateAccuracy(lastSet.founded, lastSet.countMistakes)}%"

            // lastBest also scans the last record, so its maximum is never below the last accuracy
            // and the test passes only on a tie: best 75 with last 75 shows the icon, best 80 with
            // last 75 hides it.
            if (lastBest(resultList) <= calculateAccuracy(lastSet.founded, lastSet.countMistakes))
                ivBest.visibility = View.VISIBLE
            else ivBest.visibility = View.GONE

            setChartViewData(resultList)
        }
    }

    override fun getLayoutId() = R.layout.activity_sight_result


    override fun initPresenter() {
    }

    override val showInterstitialAd: Boolean get() {
        return false
    }

    override val showBannerAd: Boolean get() {
        return false
    }

    private fun setChartViewData(resultList: List<LineOfSight>) {
        val dataSet: LineDataSet
        val xVals: ArrayList<Entry> = ArrayList()

        // Each record becomes one point whose x is its list position and whose y is its accuracy,
        // so records 0..n-1 sit at x 0..n-1.
        for (j in resultList.indices) {
            val yValue = calculateAccuracy(
                    resultList[j].founded,
                    resultList[j].countMistakes
            )

            xVals.add(
                    Entry(j.toFloat(), yValue.toFloat())
            )
        }
        dataSet = LineDataSet(xVals, "")
        dataSet.color = resources.getColor(R.color.orange)
        dataSet.mode = LineDataSet.Mode.LINEAR
        dataSet.lineWidth = 1f
        dataSet.valueTextSize = 16f
        dataSet.setDrawCircleHole(false)
        dataSet.circleColor = Color.BLACK
        dataSet.circleRadius = 4f
        dataSet.isHighlightEnabled = false
        // Point labels drop the fraction, so 50.0 is drawn as 50.
        dataSet.valueFormatter = IValueFormatter { value, _, _, _ -> value.toInt().toString() }

        val finalDataList: MutableList<ILineDataSet> = ArrayList()
        finalDataList.add(dataSet)

        val data = LineData(finalDataList)

        val xAxis: XAxis = lchart.getXAxis()
        xAxis.position = (XAxis.XAxisPosition.BOTH_SIDED)
        // Granularity 1 keeps x-axis labels on whole record positions.
        xAxis.granularity = (1f)
        val yAxis = lchart.getAxisLeft()
        // Both y-axes keep grid lines but hide labels, so accuracy is read from the point values
        // alone.
        yAxis.setDrawLabels(false)
        yAxis.setDrawGridLines(true)
        val yAxisRight = lchart.getAxisRight()
        yAxisRight.setDrawLabels(false)
        yAxisRight.setDrawGridLines(true)

        lchart.description = null

        lchart.data = data
        lchart.invalidate()
    }

    // Проверка на лучший результат
    private fun lastBest(
            resultList: List<LineOfSight>
    ): Int {
        // Starting at 0 means an empty list returns 0, and only strictly higher accuracies replace
        // the running maximum, each new maximum being logged with its counts.
        var accur = 0
        for (v in resultList) {
            if (accur < calculateAccuracy(v.founded, v.countMistakes)) {
                accur = calculateAccuracy(v.founded, v.countMistakes)
                Log.e("MapTo", "${v.founded}\n${v.countMistakes}")
            }
        }
        return accur
    }

    private fun calculateAccuracy(founded: Int, mistakes: Int): Int {
        // With no found items the result is 0, whatever the mistakes.
        return if (founded != 0) {
            // The smaller count is divided by the larger, keeping non-negative counts within
            // 0..100 by integer division: found 8 and mistakes 2 give 200/8 = 25, found 4 and
            // mistakes 6 give 400/6 = 66, equal counts give 100.
            if (mistakes >= founded) {
                (founded * 100) / mistakes
            } else {
                (mistakes * 100) / founded
            }
        } else 0

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                // startActivities stacks the intents in order, so settings opens above a fresh
                // LineOfSightActivity and backing out of settings lands there; finish removes this
                // result screen from the stack.
                startActivities(
                        arrayOf(
                                Intent(this, LineOfSightActivity::class.java),
                                Intent(this, SightSettingsActivity::class.java)
                        )
                )
                finish()
            }
            R.id.action_info -> showInfoDialog(getString(R.string.line_of_sight_description)).show()
            R.id.action_refresh -> {
                // Starts a new round and closes this screen, so back does not return to the old
                // result.
                startActivity(Intent(this, LineOfSightActivity::class.java))
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // In training mode the menu is emptied, so none of the settings, info or refresh actions
        // are offered.
        if (isModuleTraining) menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }


}
