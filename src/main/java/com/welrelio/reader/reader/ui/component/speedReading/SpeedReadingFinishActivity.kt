/*
 * Shows the results after a speed reading session. It loads every stored Speed record from the
 * app's PultusORM instance and shows the last record's average and best speed beside the highest
 * values across all records. Icons mark where the last run matches or beats those highs, and a
 * line chart plots each record's best speed. When the launching intent carries IS_MODULE_TRAINING,
 * the screen also shows a training score and a continue button and clears the options menu;
 * otherwise only the third menu item is hidden.
 */
package com.welrelio.reader.reader.ui.component.speedReading

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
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
import com.welrelio.reader.reader.repositories.entities.Speed
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App

import kotlinx.android.synthetic.main.activity_finish.*

import kotterknife.bindView

import ninja.sakib.pultusorm.core.PultusORM

class SpeedReadingFinishActivity : BaseActivity() {

    private val tvMaxSpeedLabel: TextView by bindView(R.id.tvMaxSpeedLabel)
    private val tvMaxSpeed: TextView by bindView(R.id.tvMaxSpeed)
    private val ivBestMax: ImageView by bindView(R.id.ivBestMax)
    private val tvBestScoreLabel: TextView by bindView(R.id.tvBestScoreLabel)
    private val tvBestScore: TextView by bindView(R.id.tvBestScore)

    private val tvAveragelabel: TextView by bindView(R.id.tvAveragelabel)
    private val tvAverage: TextView by bindView(R.id.tvAverage)
    private val ivBestAv: ImageView by bindView(R.id.ivBestAv)
    private val tvBestAverageLabel: TextView by bindView(R.id.tvBestAverageLabel)
    private val tvBestAverage: TextView by bindView(R.id.tvBestAverage)
    private val lchart: LineChart by bindView(R.id.lchart)
    /**
     * Stays null until onCreate takes it from App.dbInstance; every database read goes through the
     * orm?.let block.
     */
    private var orm: PultusORM? = null
    /**
     * Set only from whether the extra is present, not from its value; onPrepareOptionsMenu reads
     * it to choose the menu layout.
     */
    private var isModuleTraining = false

    override val showInterstitialAd: Boolean get() {
        return false
    }

    override val showBannerAd: Boolean get() {
        return false
    }

    override fun initTypeface() {
    }

    override fun initListeners() {
        btnContinue.setOnClickListener {
            // Result code 210 tells the calling screen the user chose to continue, and the
            // preference flag records the same choice.
            setResult(210)
            prefs?.setContinueCourseAfterSpeedReading(true)
            finish()
        }
    }

    override fun initPresenter() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_finish
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.speed_reading)
        setUpIconVisibility(true)
        orm = (applicationContext as App).dbInstance
        // hasExtra is true even if the extra holds false, so any value switches to training mode.
        isModuleTraining =  intent?.hasExtra("IS_MODULE_TRAINING") ?: false
        if (isModuleTraining) {
            btnContinue.visibility = View.VISIBLE
            course_score_container.visibility = View.VISIBLE
            // Falls back to 0 when the intent has no TRAINING_SCORE.
            tv_score.text = intent.getIntExtra("TRAINING_SCORE", 0).toString()
        }
        orm?.let {
            val results = it.find(Speed()) as MutableList<Speed>
            // Takes the last record in the order find returns; with no stored records the index is
            // -1 and this line throws.
            val speed: Speed = results[results.size - 1]
            val bestAverage: Int = getBestAverage(results)
            val best: Int = getBest(results)
            tvAverage.text = speed.averageSpeed.toString()
            tvMaxSpeed.text = speed.bestSpeed.toString()
            tvBestAverage.text = bestAverage.toString()
            tvBestScore.text = best.toString()

            // The latest record is part of the list the maxima came from, so >= shows the icon
            // when it ties or sets the high. For example, averages 200, 250, 250 give a best of
            // 250, and the latest 250 shows the icon.
            if (speed.averageSpeed >= bestAverage) {
                ivBestAv.visibility = View.VISIBLE
            } else {
                ivBestAv.visibility = View.GONE
            }
            if (speed.bestSpeed >= best) {
                ivBestMax.visibility = View.VISIBLE
            } else {
                ivBestMax.visibility = View.GONE
            }
            setChartViewData(results)
        }
    }


    private fun setChartViewData(resultList: List<Speed>) {
        val yVals1 = ArrayList<Entry>()


        // X is the record's position and Y its bestSpeed, so bestSpeeds 300 and 420 plot as
        // (0,300) and (1,420).
        for (i in resultList.indices) {
            yVals1.add(Entry(i.toFloat(), resultList[i].bestSpeed.toFloat()))
        }
        val set1: LineDataSet

        set1 = LineDataSet(yVals1, "")
        set1.color = resources.getColor(R.color.orange)
        set1.mode = LineDataSet.Mode.LINEAR
        set1.lineWidth = 1f
        set1.valueTextSize = 16f
        set1.setDrawCircleHole(false)
        set1.setCircleColor(Color.BLACK)
        set1.circleRadius = 4f
        set1.isHighlightEnabled = false
        // Cuts off the fractional part, so point labels show whole speeds.
        set1.setValueFormatter(IValueFormatter { value, _, _, _ -> value.toInt().toString() })
        val dataSets = java.util.ArrayList<ILineDataSet>()
        dataSets.add(set1)

        val data = LineData(dataSets)
        val xAxis = lchart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTH_SIDED
        // A step of 1 keeps x labels on whole indices, matching one entry per record.
        xAxis.granularity = 1f
        val axisLeft: YAxis = lchart.axisLeft
        // Y labels are hidden on both sides, so speeds appear only as the point value labels above
        // the grid lines.
        axisLeft.setDrawLabels(false)
        axisLeft.setDrawGridLines(true)
        val axisRight: YAxis = lchart.axisRight
        axisRight.setDrawLabels(false)
        axisRight.setDrawGridLines(true)
        lchart.description = null
        lchart.data = data
        lchart.invalidate()
    }

    private fun getBest(results: List<Speed>): Int {
        // Running maximum starting at 0. The sequence is lazy, so each filter check sees the value
        // updated by the previous forEach. For example, 300, 250, 420 gives 300 and then 420. An
        // empty list, or one with no value above zero, yields 0.
        var best = 0
        results.asSequence()
                .filter { it.bestSpeed > best }
                .forEach {
                    best = it.bestSpeed
                }
        return best
    }

    private fun getBestAverage(results: List<Speed>): Int {
        // Same running maximum as getBest, applied to averageSpeed.
        var best = 0
        results.asSequence()
                .filter { it.averageSpeed > best }
                .forEach {
                    best = it.averageSpeed
                }
        return best
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                val refreshIntent = Intent(this, SpeedReadingActivity::class.java)
                startActivity(refreshIntent)
                // Finishing after the launch keeps this results screen out of the back stack
                // behind the new session.
                finish()
            }
            R.id.action_info -> {
                val info = getString(R.string.speed_reading_description)
                showInfoDialog(info).show()
            }
        }
        // Every item, handled or not, is still passed to the base class.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (isModuleTraining) {
            menu?.clear()
        } else {
            // Hides only the item at position 2; the other items stay visible.
            menu?.getItem(2)?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }
}
