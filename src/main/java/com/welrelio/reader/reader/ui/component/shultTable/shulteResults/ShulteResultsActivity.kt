/*
 * Shows the results of Schulte table runs. Without the MODE_ONLY_EYES extra, it reads stored
 * Shulte records through PultusORM. It then shows the last and best times as minutes:seconds,
 * marks the last run when it matches the best, and plots the latest 50 times on a line chart. The
 * IS_MODULE_TRAINING extra reveals a continue button and a course score, and it also empties the
 * options menu. With MODE_ONLY_EYES the screen skips the database read and hides the time, best
 * and chart views. The menu can restart the table or open settings above a new table run.
 */
package com.welrelio.reader.reader.ui.component.shultTable.shulteResults

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Shulte
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.component.shultTable.shulteNew.ShultTableActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteSettings.ShulteSettingsActivity
import com.welrelio.reader.reader.views.LineChartView
import kotterknife.bindView
import ninja.sakib.pultusorm.core.PultusORM

class ShulteResultsActivity : BaseActivity() {
    private val tvTime: TextView by bindView(R.id.tvTime)
    private val tvBest: TextView by bindView(R.id.tvBest)
    private val ivBest: ImageView by bindView(R.id.ivBest)
    private val lchart: LineChart by bindView(R.id.lchart)
    private var orm: PultusORM? = null
    /**
     * Set in onCreate from the intent. It controls the continue button, the score display and
     * whether the menu is emptied.
     */
    private var isModuleTraining = false

    override fun initTypeface() {

    }

    override fun initListeners() {
        val continueBtn = findViewById<Button>(R.id.btnContinue)
        continueBtn.setOnClickListener {
            // Returns result code 210 to the starting activity, then closes. The button is only
            // made visible in training mode.
            setResult(210)
            finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_shulte_results
    }

    override val showInterstitialAd: Boolean get() {
        return false
    }

    override val showBannerAd: Boolean get() {
        return false
    }

    override fun initPresenter() {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> {
                val infoMsg = getString(R.string.shulte_table_description)
                showInfoDialog(infoMsg).show()
            }

            R.id.action_refresh -> {
                val intent = Intent(this, ShultTableActivity::class.java)
                startActivity(intent)
                // Finishing avoids leaving these stale results under the new run.
                finish()
            }

            R.id.action_settings -> {
                // Both intents start as one stack with settings on top, so leaving settings lands
                // in a fresh table run. This screen finishes.
                val startActivityIntents = arrayOf(Intent(this, ShultTableActivity::class.java), Intent(this, ShulteSettingsActivity::class.java))
                startActivities(startActivityIntents)
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // In training mode every menu item is removed each time the menu is prepared.
        if (isModuleTraining) {
            menu?.clear()
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        title = getString(R.string.shulte_table)
        orm = (applicationContext as App).dbInstance
        // The presence of the extra, not its value, sets training mode. The result is null only
        // when there is no intent.
        val isModuleTrainingExtra = intent?.hasExtra("IS_MODULE_TRAINING")
        if (isModuleTrainingExtra != null) {
            isModuleTraining = isModuleTrainingExtra
        }
        val modeOnlyEyes = intent?.getBooleanExtra(MODE_ONLY_EYES, false) ?: false
        if (isModuleTraining) {
            val button = findViewById<Button>(R.id.btnContinue)
            button.visibility = View.VISIBLE

            val courseScoreContainer = findViewById<LinearLayout>(R.id.course_score_container)
            courseScoreContainer.visibility = View.VISIBLE

            val scoreTV = findViewById<TextView>(R.id.tv_score)
            // The score shows 0 when the extra is absent.
            val score = intent.getIntExtra("TRAINING_SCORE", 0)
            scoreTV.text = score.toString()
        }
        orm?.let {
            if (!modeOnlyEyes) {
                //show last 50 training
                val resultsList = orm!!.find(Shulte()).takeLast(50) as MutableList<Shulte>
                val best = getBestValue(resultsList)
                // The final element is taken as the most recent run.
                val last = resultsList[resultsList.size - 1].time
                Log.e("max", getMaxValue(resultsList).toString())
                Log.e("Results", "best: $best\nLast: $last")

                // For a best of 75.3 s, 75.3 / 60 = 1.255 gives "1" and 75.3 % 60 = 15.3 gives
                // "15.3", shown as "1:15.3". Seconds are not zero-padded.
                val bestParts = best / 60f
                val bestMinutes = bestParts.toInt().toString()
                val bestSeconds = String.format("%.1f", best % 60)
                tvBest.text = "$bestMinutes:$bestSeconds"

                val timeParts = last / 60f
                val minutes = timeParts.toInt().toString()
                val seconds = String.format("%.1f", last % 60)
                tvTime.text = "$minutes:$seconds"
                // best is the minimum over the same list, which includes last. So best >= last
                // only when the last time equals the best, and the icon then marks a
                // record-matching run.
                if (best >= last) {
                    ivBest.visibility = View.VISIBLE
                } else {
                    ivBest.visibility = View.GONE
                }
                setChartViewData(resultsList)
            }
        }

        // This runs after the database block, which was skipped in this mode. It hides the labels
        // and chart, which stay unfilled.
        if (modeOnlyEyes) {
            hideElements()
        }
    }

    private fun hideElements() {
        findViewById<TextView>(R.id.tvMistakesLabel).visibility = View.GONE
        tvTime.visibility = View.GONE
        ivBest.visibility = View.GONE
        findViewById<TextView>(R.id.tvFoundedLabel).visibility = View.GONE
        tvBest.visibility = View.GONE
        lchart.visibility = View.GONE
    }

    /**
     * Each run becomes a point with x = list index (0 to 49) and y = its time. A null time throws
     * at the !!.
     */
    private fun setChartViewData(resultList: List<Shulte>) {

        val entries = ArrayList<Entry>()
        for (i in resultList.indices) {
            entries.add(Entry(i.toFloat(), resultList[i].time!!))
        }

        val dataSet = LineDataSet(entries, "")
        dataSet.color  = ContextCompat.getColor(this, R.color.orange)
        dataSet.mode = LineDataSet.Mode.LINEAR
        dataSet.lineWidth = 1f
        dataSet.valueTextSize = 16f
        dataSet.setDrawCircleHole(false)     // draw center hole of each point
        dataSet.setCircleColor(Color.BLACK)    // set each point's color
        dataSet.circleRadius = 4f
        dataSet.isHighlightEnabled = false
        // Point labels show one decimal place, for example 15.3.
        dataSet.valueFormatter = IValueFormatter { value, entry, dataSetIndex, viewPortHandler ->
            String.format("%.1f", value)
        }
        val lineData = ArrayList<ILineDataSet>()
        lineData.add(dataSet)
        val data = LineData(lineData)
        val xAxis = lchart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTH_SIDED
        // A granularity of 1 keeps the x labels on whole run indices.
        xAxis.granularity = 1f
        val leftYAxis: YAxis = lchart.axisLeft
        // The Y labels are hidden on both sides. Values appear only as point labels, with grid
        // lines as the guide.
        leftYAxis.setDrawLabels(false);
        leftYAxis.setDrawGridLines(true);
        val rightYAxis: YAxis = lchart.axisRight
        rightYAxis.setDrawLabels(false);
        rightYAxis.setDrawGridLines(true);
        lchart.description = null
        lchart.data = data
        // invalidate redraws the chart with the newly assigned data.
        lchart.invalidate()
    }

    private fun getTextList(list: List<Shulte>): ArrayList<LineChartView.Data> {
        val resultList = ArrayList<LineChartView.Data>()

        list.forEach {
            resultList.add(LineChartView.Data(it.time!!.toInt()))
        }
        return resultList
    }

    /**
     * Returns the smallest time, starting from 9999, so an empty list yields 9999. For times 20,
     * 15 and 18 the filter passes 20 and then 15, and the result is 15.
     */
    private fun getBestValue(list: List<Shulte>): Float {
        var best = 9999f
        list.asSequence().filter { it.time!! < best }.forEach { best = it.time!! }
        return best
    }

    /**
     * Returns the largest time, or 0 for an empty list. Its value is only written to the log.
     */
    private fun getMaxValue(list: List<Shulte>): Float {
        var max = 0f
        list.asSequence().filter { it.time!! > max }.forEach { max = it.time!!}
        return max
    }

    companion object {
        /**
         * Intent extra key that switches the screen to the reduced eyes-only layout.
         */
        const val MODE_ONLY_EYES = "MODE_ONLY_EYES"
    }
}
