// Stand-in for Kotlin Android Extensions synthetic view properties (layout activity_library_reading),
// for this project's build and Robolectric runs.
package kotlinx.android.synthetic.main.activity_library_reading

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.views.ReadingRecyclerView

/**
 * Every read here repeats findViewById, whereas the plugin's generated properties look each view
 * up once and reuse it from a per-activity cache.
 */
val Activity.reading_list_View: ReadingRecyclerView get() = findViewById(R.id.reading_list_View)
val Activity.toolbar: View get() = findViewById(R.id.toolbar)
val Activity.txt_toolbar_title: TextView get() = findViewById(R.id.txt_toolbar_title)
val Activity.top_navigation_training_timer: View get() = findViewById(R.id.top_navigation_training_timer)
val Activity.imitation_page_tv: TextView get() = findViewById(R.id.imitation_page_tv)
val Activity.navigation_seek_bar: SeekBar get() = findViewById(R.id.navigation_seek_bar)
val Activity.top_navigation_page_tv: TextView get() = findViewById(R.id.top_navigation_page_tv)
val Activity.navigation_page_tv: TextView get() = findViewById(R.id.navigation_page_tv)
val Activity.navigation_chapter_tv: TextView get() = findViewById(R.id.navigation_chapter_tv)
val Activity.top_navigation_speed_tv: TextView get() = findViewById(R.id.top_navigation_speed_tv)
val Activity.navigation_arrow_left: View get() = findViewById(R.id.navigation_arrow_left)
val Activity.navigation_arrow_right: View get() = findViewById(R.id.navigation_arrow_right)
val Activity.true_sight_btn: ImageView get() = findViewById(R.id.true_sight_btn)
val Activity.navigation_container: View get() = findViewById(R.id.navigation_container)
