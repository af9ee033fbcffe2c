// Stand-in for Kotlin Android Extensions synthetic view properties (layout activity_module_training_score),
// for this project's build and Robolectric runs.
package kotlinx.android.synthetic.main.activity_module_training_score

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.welrelio.reader.reader.R

val Activity.tv_score: TextView get() = findViewById(R.id.tv_score)
val Activity.tv_value_label: TextView get() = findViewById(R.id.tv_value_label)
val Activity.tv_value: TextView get() = findViewById(R.id.tv_value)
val Activity.btnContinue: Button get() = findViewById(R.id.btnContinue)
