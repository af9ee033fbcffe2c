// Stand-in for Kotlin Android Extensions synthetic view properties (layout activity_book_details),
// for this project's build and Robolectric runs.
package kotlinx.android.synthetic.main.activity_book_details

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.welrelio.reader.reader.R

/**
 * Each read calls findViewById again, whereas the Kotlin Android Extensions plugin caches each
 * found view in the activity.
 */
val Activity.book_title: TextView get() = findViewById(R.id.book_title)
val Activity.book_author: TextView get() = findViewById(R.id.book_author)
val Activity.book_language: TextView get() = findViewById(R.id.book_language)
val Activity.book_path: TextView get() = findViewById(R.id.book_path)
val Activity.book_title_container: View get() = findViewById(R.id.book_title_container)
val Activity.book_author_container: View get() = findViewById(R.id.book_author_container)
val Activity.book_language_container: View get() = findViewById(R.id.book_language_container)
val Activity.book_path_container: View get() = findViewById(R.id.book_path_container)
val Activity.book_cover: ImageView get() = findViewById(R.id.book_cover)
val Activity.btnStart: Button get() = findViewById(R.id.btnStart)
val Activity.btnPromoRead: Button get() = findViewById(R.id.btnPromoRead)
val Activity.btnPromoBuy: View get() = findViewById(R.id.btnPromoBuy)
val Activity.tvPromoBuy: TextView get() = findViewById(R.id.tvPromoBuy)
