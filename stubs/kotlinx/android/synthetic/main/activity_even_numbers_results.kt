// Stand-in for Kotlin Android Extensions synthetic view properties (kotlinx.android.synthetic) of
// layout activity_even_numbers_results, for this project's build and Robolectric runs.
package kotlinx.android.synthetic.main.activity_even_numbers_results

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.welrelio.reader.reader.R

val Activity.btnContinue: Button get() = findViewById(R.id.btnContinue)
val Activity.course_score_container: LinearLayout get() = findViewById(R.id.course_score_container)
val Activity.tv_score: TextView get() = findViewById(R.id.tv_score)
