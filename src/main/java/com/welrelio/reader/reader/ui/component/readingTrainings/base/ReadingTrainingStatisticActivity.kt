/*
 * Shows the stored visits for one reading training: onCreate reads the training id and the info
 * and title string resources from intent extras, then queries TrainingVisit rows from the app's
 * PultusORM instance. From those rows it shows the best and the last visit duration, shows a
 * "best" icon when the last visit matches the best, and plots every visit on a line chart.
 * Durations are shown as minutes.seconds numbers made by convertToMinutesNSeconds. The info menu
 * item opens a dialog with infoStringId text, and the refresh item returns RESULT_REFRESH and
 * closes the screen.
 */
package com.welrelio.reader.reader.ui.component.readingTrainings.base

import android.graphics.Color
import android.os.Bundle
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
import com.welrelio.reader.reader.repositories.entities.TrainingVisit
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import kotterknife.bindView
import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class ReadingTrainingStatisticActivity : BaseActivity() {

    private val tvScore by bindView<TextView>(R.id.tvMistakes)
    private val tvBest by bindView<TextView>(R.id.tvBest)
    private val lchart by bindView<LineChart>(R.id.lchart)
    private val ivBest by bindView<ImageView>(R.id.ivBest)


    private var orm: PultusORM? = null

    override val showBannerAd: Boolean
        get() = false
    override val showInterstitialAd: Boolean
        get() = false

    /**
     * These defaults apply only when the intent lacks the matching extra; infoStringId is read
     * again later by the info menu action.
     */
    private var infoStringId = R.string.remember_number_description
    private var titleStringId = R.string.no_vowels_toolbar_label
    override fun getLayoutId(): Int {
        return R.layout.activity_remember_number_results
    }

    override fun initPresenter() {
    }

    override fun initListeners() {
    }

    override fun initTypeface() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        // If the intent or the extra is missing, the training id falls back to 1.
        val trainingId = intent?.getIntExtra(KEY_TRAINING_ID, 1) ?: 1
        infoStringId = intent?.getIntExtra(KEY_INFO_STRING_ID, infoStringId) ?: infoStringId
        titleStringId = intent?.getIntExtra(KEY_TITLE_STRING_ID, titleStringId) ?: titleStringId
        orm = (applicationContext as App).dbInstance
        title = getString(titleStringId)
        if (orm != null) {
            val condition = PultusORMCondition.Builder()
                .eq("trainingId", trainingId)
                .build()
                // A null result from find becomes an empty list. The last element of this list is
                // treated as the latest visit.
                val result = (orm?.find(TrainingVisit(), condition) ?: ArrayList<Any>()) as MutableList<TrainingVisit>
                val maxValue = getMaxValue(result)
                // With no visits, lastValue is 0.
                val lastValue = if (result.lastIndex < 0) 0L else result[result.lastIndex].visitDuration

                tvBest.setText(convertToMinutesNSeconds(maxValue).toString())
                tvScore.setText(convertToMinutesNSeconds(lastValue).toString())
                // maxValue is the largest duration, or 0 when there are none, so the icon shows
                // when the last visit ties the best. An empty list gives 0 <= 0, so the icon shows
                // then too.
                if (maxValue <= lastValue) {
                    ivBest.visibility = View.VISIBLE
                } else {
                    ivBest.visibility = View.GONE
                }
                setChartViewData(result)
        }
    }


    private fun setChartViewData(trainingVisitsList: List<TrainingVisit>) {
        val entries = ArrayList<Entry>()
        // Visits are numbered from 1 on the x axis, so the third visit sits at x = 3.
        for (index in trainingVisitsList.indices) {
                val score = trainingVisitsList[index].visitDuration
                entries.add(Entry(index + 1f, convertToMinutesNSeconds(score)))
        }

        // With no visits, the chart gets no data.
        if (entries.isEmpty()) {
            return
        }

        val set = LineDataSet(entries, "")
        set.color = resources.getColor(R.color.orange)
        set.mode = LineDataSet.Mode.LINEAR
        set.lineWidth = 1f
        set.valueTextSize = 16f
        set.setDrawCircleHole(false)
        set.circleColor = Color.BLACK
        set.circleRadius = 4f
        set.isHighlightEnabled = false
        // Point labels truncate to whole minutes, so 2.35 is labelled "2".
        set.valueFormatter = IValueFormatter { value, _, _, _ ->
            "" + value.toInt()
        }

        val dataSets = ArrayList<ILineDataSet>()
        dataSets.add(set)

        val data = LineData(dataSets)

        val lxAxis = lchart.xAxis
        lxAxis.position = XAxis.XAxisPosition.BOTH_SIDED
        // A granularity of 1 keeps x labels on whole visit numbers.
        lxAxis.granularity = 1f

        val leftAxis = lchart.axisLeft

        leftAxis.setDrawLabels(false)
        leftAxis.setDrawGridLines(true)

        val rightAxis = lchart.axisRight

        rightAxis.setDrawLabels(false)
        rightAxis.setDrawGridLines(true)

        lchart.description = null
        lchart.data = data
        lchart.invalidate()
    }

    // Encodes a duration as minutes.seconds, e.g. 2 min 35 s -> 2.35
    private fun convertToMinutesNSeconds(duration: Long): Float {
        // For example, 155400 ms gives 2 minutes. The remaining 35400 ms gives 35 seconds, and the
        // leftover 400 ms is dropped. Minutes are not capped at 60, so 65 min 5 s becomes 65.05.
        val minute = TimeUnit.MILLISECONDS.toMinutes(duration)
        val second = TimeUnit.MILLISECONDS.toSeconds(duration - TimeUnit.MINUTES.toMillis(minute))
        return minute.toFloat() + second.toFloat() / 100
    }

    /**
     * Keeps a running maximum that starts at 0, so durations of 3000, 5000 and 4000 give 5000. An
     * empty list, or one with only non-positive durations, gives 0.
     */
    private fun getMaxValue(results: List<TrainingVisit>): Long {
        var maxValue = 0L
        results.asSequence()
            .filter { it.visitDuration > maxValue }
            .forEach { maxValue = it.visitDuration }
        return maxValue
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.let {
            // Hides the menu item at position 2 on this screen.
            it.getItem(2)?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_info -> {
                showInfoDialog(getString(infoStringId)).show()
            }
            R.id.action_refresh -> {
                // Hands RESULT_REFRESH back to the launching activity before this screen closes.
                setResult(BaseReadingTrainingActivity.RESULT_REFRESH)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * These are the extra keys a caller puts in the intent; onCreate reads them.
     */
    companion object {
        const val KEY_TRAINING_ID = "training_id"
        const val KEY_INFO_STRING_ID = "info_string_id"
        const val KEY_TITLE_STRING_ID = "title_string_id"
    }
}
