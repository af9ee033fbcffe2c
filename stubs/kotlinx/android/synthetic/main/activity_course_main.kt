// Stand-in for Kotlin Android Extensions synthetic view properties (layout activity_course_main),
// for this project's build and Robolectric runs.
package kotlinx.android.synthetic.main.activity_course_main

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.github.mikephil.charting.charts.PieChart
import com.welrelio.reader.reader.R

val Activity.start_the_course_btn: Button get() = findViewById(R.id.start_the_course_btn)
val Activity.current_module_tv: TextView get() = findViewById(R.id.current_module_tv)
val Activity.current_lesson_tv: TextView get() = findViewById(R.id.current_lesson_tv)
val Activity.current_training_tv: TextView get() = findViewById(R.id.current_training_tv)
val Activity.course_progress_pie_chart: PieChart get() = findViewById(R.id.course_progress_pie_chart)
