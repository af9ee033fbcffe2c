/*
 * Runs a multi-module course from a persisted CourseProgress that holds module, lesson,
 * training-index and score counters. Every lesson of a module walks the same item list from
 * getModuleItems(). A ModuleDialog item is shown as a dialog, and dismissing it advances progress
 * with a score of 0. A ModuleTraining item is launched for a result, and that result becomes a
 * score in onActivityResult, or in onResume for speed reading. saveScoreAndIncreaseProgress adds
 * the score, saves to prefs, steps the counters, redraws the labels and chart, and shows the next
 * item if it is a dialog. Reaching the last item of the last lesson of the last module shows a
 * final dialog that resets the counters.
 */
package com.welrelio.reader.reader.ui.course

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu

import androidx.appcompat.app.AlertDialog

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import com.github.mikephil.charting.utils.MPPointF
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.base.BaseActivity
import com.welrelio.reader.reader.ui.component.evenNumbers.EvenNumbersActivity
import com.welrelio.reader.reader.ui.component.greenDotActivity.GreenDotActivity
import com.welrelio.reader.reader.ui.component.lineOfSight.LineOfSightActivity
import com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.NeuralAcceleratorStartActivity
import com.welrelio.reader.reader.ui.component.pairsOfWords.PairsOfWordsActivity
import com.welrelio.reader.reader.ui.component.readingTrainings.base.BaseReadingTrainingActivity
import com.welrelio.reader.reader.ui.component.rememberNumber.RememberNumberActivity
import com.welrelio.reader.reader.ui.component.shultTable.shulteNew.ShultTableActivity
import com.welrelio.reader.reader.ui.component.speedReading.SpeedReadingActivity
import com.welrelio.reader.reader.ui.course.modules.ModulesList.Companion.modules
import com.welrelio.reader.reader.ui.course.modules.moduleitems.CourseProgress
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleDialog
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleItem
import com.welrelio.reader.reader.ui.course.modules.moduleitems.ModuleTraining
import com.welrelio.reader.reader.ui.course.util.scores.GreenDotScoreCalculator
import com.welrelio.reader.reader.ui.course.util.scores.RememberNumberScoreCalculator
import com.welrelio.reader.reader.ui.course.util.scores.ShultScoreCalculator
import com.welrelio.reader.reader.ui.course.util.scores.SightFieldScoreCalculator
import com.welrelio.reader.reader.ui.course.util.scores.SpeedReadingScoreCalculator
import com.welrelio.reader.reader.ui.course.util.scores.WordsFoundScoreCalculator
import kotlinx.android.synthetic.main.activity_course_main.*

class CourseActivity : BaseActivity() {

    override var showBannerAd: Boolean = false
    override var showInterstitialAd: Boolean = false

    // onActivityResult ignores any result whose request code differs from this one.
    private val REQUEST_CODE_TRAINING = 205
    // Every method indexes modules and their item lists with these counters, so currentModule must
    // stay below modules.size and currentTraining below the module's item count.
    private var courseProgress: CourseProgress = CourseProgress()

    override fun getLayoutId(): Int {
        return R.layout.activity_course_main
    }

    override fun initTypeface() {
    }

    override fun initListeners() {
        start_the_course_btn.setOnClickListener {
            onStartCourseClick()
        }
    }

    override fun initPresenter() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.pass_the_course)
        setUpIconVisibility(true)
        // Progress must be loaded before checkCurrentItem and displayProgress, because both index
        // modules with it.
        courseProgress = prefs?.getCourseProgress() ?: CourseProgress()
        Log.d("Course", "Progress :: " + prefs?.getCourseProgress().toString())
        // If the stored position is a dialog item, it opens immediately on launch.
        checkCurrentItem()
        displayProgress()
    }

    private fun displayProgress() {
        // Module numbers count down. With 5 modules, currentModule 0 displays 5 and the last
        // module displays 1.
        current_module_tv.text = String.format(getString(R.string.course_current_module_label),
                modules.size - courseProgress.currentModule)
        // The lesson index is zero-based, so one is added for display.
        current_lesson_tv.text = String.format(getString(R.string.course_current_lesson_label),
                courseProgress.currentLesson + 1)
        current_training_tv.text = String.format(getString(R.string.course_current_training_label),
                countCurrentExercise())
        displayDiagram()
    }

    // Numbers the current exercise as one plus the count of ModuleDialog items before
    // currentTraining. For items [T, D, T, T] with currentTraining 3, one dialog precedes it, so
    // the result is 2.
    private fun countCurrentExercise(): Int {
        val moduleItems = modules[this.courseProgress.currentModule].getModuleItems()
        var current = 1
        for (i in 0 until this.courseProgress.currentTraining) {
            if (moduleItems[i] is ModuleDialog) {
                current += 1
            }
        }
        return current
    }

    // setDiagramData runs before animateY so the animation has data to draw.
    private fun displayDiagram() {
        course_progress_pie_chart.setUsePercentValues(true)
        course_progress_pie_chart.description.isEnabled = false
        course_progress_pie_chart.setExtraOffsets(25f, 35f, 25f, 25f)
        course_progress_pie_chart.isDrawHoleEnabled = false
        course_progress_pie_chart.setDrawCenterText(true)
        setDiagramData()
        course_progress_pie_chart.animateY(1400, Easing.EasingOption.EaseInOutQuad)
        val l = course_progress_pie_chart.legend
        l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
        l.orientation = Legend.LegendOrientation.VERTICAL
        l.setDrawInside(false)
        l.xEntrySpace = 7f
        l.yEntrySpace = 0f
        l.yOffset = 0f
        course_progress_pie_chart.setEntryLabelColor(Color.WHITE)
        course_progress_pie_chart.setEntryLabelTextSize(12f)
    }

    private fun setDiagramData() {
        val entries = ArrayList<PieEntry>()
        val moduleItems = modules[this.courseProgress.currentModule].getModuleItems()
        // An exercise is the run of trainings between ModuleDialog items. With no later dialog,
        // the end falls back to one past the last index.
        var exerciseTrainingEndPosition = moduleItems.size
        var exerciseTrainingStartPosition = 0
        // The start becomes one past the last dialog before the current item, or stays 0 if there
        // is none.
        for (i in 0 until this.courseProgress.currentTraining) {
            if (moduleItems[i] is ModuleDialog) {
                exerciseTrainingStartPosition = i + 1
            }
        }
        // The search includes currentTraining itself. For items [T, T, D, T] with currentTraining
        // 2, the end is 2 and the start is 0, so 2 of 2 trainings are passed and the chart shows
        // 100%.
        for (i in this.courseProgress.currentTraining until moduleItems.size) {
            if (moduleItems[i] is ModuleDialog) {
                exerciseTrainingEndPosition = i
                break
            }
        }
        val trainingsInExercise = exerciseTrainingEndPosition - exerciseTrainingStartPosition
        val positionInExercise = this.courseProgress.currentTraining - exerciseTrainingStartPosition
        // For items [T, D, T, T, T, D] with currentTraining 3, the start is 2 and the end is 5.
        // That gives 3 trainings with position 1, so 33.3% is passed.
        val percentsPassed = 100f * positionInExercise / trainingsInExercise.toFloat()
        Log.d("Course", "setDiagramData(), trainingsInExercise :: $trainingsInExercise, " +
                "trainingPositionInExercise :: $positionInExercise, percentsPassed :: $percentsPassed, percentsToPass :: $")
        entries.add(PieEntry(percentsPassed, getString(R.string.course_progress_percents_passed)))
        // The second slice is the remainder, so the two slices always total 100.
        entries.add(PieEntry(100 - percentsPassed, getString(R.string.course_progress_percents_to_pass)))

        val dataSet = PieDataSet(entries, getString(R.string.course_progress_label))

        dataSet.setDrawIcons(false)

        dataSet.sliceSpace = 3f
        dataSet.iconsOffset = MPPointF(0f, 40f)
        dataSet.selectionShift = 5f

        // add a lot of colors
        val colors = ArrayList<Int>()
        colors.addAll(ColorTemplate.MATERIAL_COLORS!!.toList())
        dataSet.colors = colors

        val data = PieData(dataSet)
        // Together with setUsePercentValues(true), slice values are drawn as percentages of the
        // total.
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.WHITE)
        course_progress_pie_chart.data = data

        // undo all highlights
        course_progress_pie_chart.highlightValues(null)

        course_progress_pie_chart.invalidate()
    }

    private fun onStartCourseClick() {
        // At the very last position, a non-training item leads to the final dialog and not to
        // another dialog.
        if (this.isEndOfCourse() && getCurrentItem() !is ModuleTraining) {
            this.showFinalDialog()
        } else {
            val currentItem = getCurrentItem()
            if (currentItem is ModuleDialog) {
                // A dialog item is only reopened if it is not already showing; see isDialogOpen.
                checkCurrentItem()
            } else if (currentItem is ModuleTraining) {
                Log.d("Course", "Start module training")
                val intent = currentItem.getIntent(this)
                // The outcome arrives in onActivityResult with REQUEST_CODE_TRAINING.
                startActivityForResult(intent, REQUEST_CODE_TRAINING)
            }
        }
    }

    // This is true only at the last item of the last lesson of the last module. The item index is
    // checked against the module's item list, because each lesson repeats that list.
    private fun isEndOfCourse(): Boolean {
        val currentModule = modules[this.courseProgress.currentModule]
        return (courseProgress.currentModule + 1 >= modules.size &&
                courseProgress.currentLesson + 1 >= currentModule.getCountOfLessons() &&
                courseProgress.currentTraining + 1 >= currentModule.getModuleItems().size)
    }

    private fun canIncreaseProgress(): Boolean {
        return !this.isEndOfCourse()
    }

    // Progress steps through the item index first, then the lesson, then the module. The
    // accumulated score restarts at 0 whenever a lesson or module changes.
    private fun increaseProgress() {
        if (this.isEndOfCourse()) {
            Log.d("Course", "Something went wrong, can't increase progress, because its end of course!")
            return
        }
        Log.d("Course", "Increase progress")
        val currentModule = modules[this.courseProgress.currentModule]
        if (courseProgress.currentTraining + 1 < currentModule.getModuleItems().size) {
            courseProgress.currentTraining += 1
        } else if (courseProgress.currentLesson + 1 < currentModule.getCountOfLessons()) {
            courseProgress.currentScore = 0
            courseProgress.currentLesson += 1
            courseProgress.currentTraining = 0
        } else {
            courseProgress.currentScore = 0
            courseProgress.currentModule += 1
            courseProgress.currentLesson = 0
            courseProgress.currentTraining = 0
        }
        // The order matters: save, redraw the labels and chart, then show the new item if it is a
        // dialog. Dismissing that dialog can chain into the next advance.
        saveProgress()
        displayProgress()
        checkCurrentItem()
    }

    private fun saveProgress() {
        prefs?.saveCourseProgress(this.courseProgress)
    }

    // This guard stops a second dialog stacking over the first when checkCurrentItem runs again
    // for the same item, for example from the start button.
    private var isDialogOpen = false

    private fun checkCurrentItem() {
        val currentItem = getCurrentItem()
        if (currentItem is ModuleDialog) {
            if (!isDialogOpen) {
                isDialogOpen = true
                // Any dismissal, whether by button or by cancel, advances progress with score 0.
                currentItem.getDialog(this, object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        // The flag is cleared before advancing, so the next item can open its own
                        // dialog if it is one.
                        isDialogOpen = false
                        Log.d("Course", "On dialog dismiss, can increase progress :: " + canIncreaseProgress())
                        saveScoreAndIncreaseProgress(0)
                    }
                }).show()
            }
        }
    }

    private fun getCurrentItem(): ModuleItem {
        return modules[courseProgress.currentModule].getModuleItems()[courseProgress.currentTraining]
    }

    // Pressing OK resets all counters to the first item. The rating high score, maxScore, is kept.
    private fun showFinalDialog () {
        Log.d("Course", "Show final dialog")
        AlertDialog.Builder(this)
                .setTitle(R.string.course_module_dialog_title_congrats)
                .setMessage(R.string.course_module_dialog_message_finished_whole_course)
                .setPositiveButton("OK", { dialog, which ->
                    resetTheCourse()
                })
                .create()
                .show()
    }

    // checkCurrentItem is not called here, so a dialog at the first position appears only after
    // the start button is pressed.
    private fun resetTheCourse() {
        courseProgress.currentModule = 0
        courseProgress.currentLesson = 0
        courseProgress.currentTraining = 0
        courseProgress.currentScore = 0
        saveProgress()
        displayProgress()
    }

    // Each result code is mapped to its score calculator. When an extra is missing, the listed
    // default value is used.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("Course", "onActivityResult, requestCode :: $requestCode, resultCode :: $resultCode")
        if (requestCode != REQUEST_CODE_TRAINING) {
            return
        }
        if (resultCode == ShultTableActivity.MODULE_TRAINING_RESULT) {
            val result = data?.getFloatExtra("TRAINING_RESULT_AS_FLOAT", 200f) ?: 200f
            val score = ShultScoreCalculator.getScore(result)
            Log.d("Course", "On result ShultTableActivity, time :: $result, score :: $score")
            saveScoreAndIncreaseProgress(score)
        } else if (resultCode == RememberNumberActivity.MODULE_TRAINING_RESULT) {
            val result = data?.getIntExtra("TRAINING_RESULT_AS_INT", 1) ?: 1
            val score = RememberNumberScoreCalculator.getScore(result)
            Log.d("Course", "On result RememberNumberActivity, scores :: $result, score :: $score")
            saveScoreAndIncreaseProgress(score)
        } else if (resultCode == LineOfSightActivity.MODULE_TRAINING_RESULT) {
            // sight field training
            val result = data?.getIntExtra("TRAINING_RESULT_AS_INT", 10) ?: 10
            val score = SightFieldScoreCalculator.getScore(result)
            Log.d("Course", "On result SightField, mistakes :: $result, score :: $score")
            saveScoreAndIncreaseProgress(score)
        } else if (resultCode == SpeedReadingActivity.MODULE_TRAINING_RESULT) {
            val result = data?.getIntExtra("TRAINING_RESULT_AS_INT", 98) ?: 98
            val score = SpeedReadingScoreCalculator.getScore(result)
            Log.d("Course", "On result SpeedReading, speed :: $result, score :: $score")
            // A speed-reading score is not applied here. It is taken from prefs in onResume, so
            // applying it here as well would advance progress twice.
            Log.d("Course", "Ignore it")
        } else if (resultCode == PairsOfWordsActivity.MODULE_TRAINING_RESULT || resultCode == EvenNumbersActivity.MODULE_TRAINING_RESULT) {
            // pairs of words or even numbers training
            val result = data?.getIntExtra("TRAINING_RESULT_AS_INT", 1) ?: 1
            val score = WordsFoundScoreCalculator.getScore(result)
            Log.d("Course", "On result PairsOfWordsActivity or EvenNumbersActivity, wordsFound :: $result, score :: $score")
            saveScoreAndIncreaseProgress(score)
        } else if (resultCode == GreenDotActivity.MODULE_TRAINING_RESULT) {
            // green dot training
            val result = data?.getIntExtra("TRAINING_RESULT_AS_INT", 1) ?: 1
            val score = GreenDotScoreCalculator.getScore(result)
            Log.d("Course", "On result GreenDotActivity or EvenNumbersActivity, durationInMinutes :: $result, score :: $score")
            saveScoreAndIncreaseProgress(score)
        } else if (resultCode == BaseReadingTrainingActivity.MODULE_TRAINING_RESULT || resultCode == NeuralAcceleratorStartActivity.MODULE_TRAINING_RESULT) {
            // reading training or neural accelerator
            Log.d("Course", "On result BaseReadingTrainingActivity or NeuralAcceleratorStartActivity, " +
                    "durationInMinutes :: ${data?.getIntExtra("TRAINING_RESULT_AS_INT", 0) ?: 0}, score :: ??")
            // Reading trainings and the neural accelerator advance progress with a score of 0.
            saveScoreAndIncreaseProgress(0)
        }
        // When the finished training asks for it, the next item starts at once. Speed reading is
        // excluded because onResume handles its continuation after scoring.
        if (resultCode > 0 && data != null && data.getBooleanExtra("START_NEXT_TRAINING", false)) {
            if (resultCode != SpeedReadingActivity.MODULE_TRAINING_RESULT) {
                onStartCourseClick()
            }
        }
    }

    // Scores add up within a lesson. When the item just finished is the last in the list and the
    // lesson total beats maxScore, that total becomes maxScore and the rating prompt appears. For
    // example, with maxScore 40 and a lesson reaching 45, maxScore becomes 45.
    private fun saveScoreAndIncreaseProgress(score: Int) {
        courseProgress.currentScore += score
        val currentModule = modules[this.courseProgress.currentModule]
        if (courseProgress.currentTraining + 1 >= currentModule.getModuleItems().size &&
                courseProgress.maxScore < courseProgress.currentScore) {
            courseProgress.maxScore = courseProgress.currentScore
            showDialogToRateTheApp()
        }

        // Saving happens before advancing, so the score is stored even at the course end, where no
        // advance follows.
        saveProgress()
        if (canIncreaseProgress()) {
            increaseProgress()
        } else {
            // At the end of the course, progress cannot advance, so the final dialog offers a
            // reset.
            showFinalDialog()
        }
    }

    private fun showDialogToRateTheApp() {
        AlertDialog.Builder(this)
                .setTitle(R.string.dialog_rate_app_title)
                .setMessage(R.string.dialog_rate_app_body)
                .setNegativeButton(R.string.dialog_rate_app_btn_later, null)
                .setPositiveButton(R.string.dialog_rate_app_btn_rate, { dialogInterface, i ->
                    rateApp()
                })
                .create()
                .show()
    }

    private fun rateApp() {
        try {
            // The market scheme is tried first. If no app can handle it, the web store page is
            // opened.
            startActivity(rateIntentForUrl("market://details"))
        } catch (e: ActivityNotFoundException) {
            startActivity(rateIntentForUrl("https://play.google.com/store/apps/details"))
        }
    }

    private fun rateIntentForUrl(url: String): Intent {
        // This produces "<url>?id=<packageName>".
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, packageName)))
        // NO_HISTORY keeps the store page off this app's back stack. On API 21 and later,
        // NEW_DOCUMENT is added; older versions use CLEAR_WHEN_TASK_RESET.
        var flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            flags or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        } else {
            flags or @Suppress("DEPRECATION") Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        }
        intent.addFlags(flags)
        return intent
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Clearing the menu on every prepare means this screen shows no options items.
        menu?.clear()
        return super.onPrepareOptionsMenu(menu)
    }

    // A speed-reading result is handed over through prefs, and a value below 0 means there is
    // none. Both prefs values are read first and then cleared before scoring, so a later resume
    // does not apply the same result again.
    override fun onResume() {
        super.onResume()
        val courseTrainingResultSpeedReading = prefs?.getCourseSpeedReadingResult() ?: -1
        val shouldContinueCourseAfterSpeedReading = prefs?.shouldContinueCourseAfterSpeedReading() ?: false
        if (courseTrainingResultSpeedReading >= 0) {
            val score = SpeedReadingScoreCalculator.getScore(courseTrainingResultSpeedReading)
            prefs?.saveCourseSpeedReadingResult(-1)
            prefs?.setContinueCourseAfterSpeedReading(false)
            Log.d("Course", "On resume result SpeedReading, speed :: $courseTrainingResultSpeedReading, score :: $score")
            saveScoreAndIncreaseProgress(score)
            // This continues to the next item only when the speed-reading screen asked for it,
            // matching the START_NEXT_TRAINING handling for other trainings.
            if (shouldContinueCourseAfterSpeedReading) {
                onStartCourseClick()
            }
        }
    }

}
