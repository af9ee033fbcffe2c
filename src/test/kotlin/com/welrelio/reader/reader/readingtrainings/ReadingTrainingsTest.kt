/*
 * Robolectric tests that open each reading training through the same path the app uses, Library,
 * then a book, then Start, via Trainings.open with a key. Each test then checks that training's
 * visible effect on the page or the block views. Time moves only when the main looper is idled,
 * and the FontMetricsPaint shadow gives the text layout usable sizes. A typical test runs open,
 * then a centre tap, then idle for a measured span of clock, and changes settings with
 * Trainings.setting, which goes through the settings screen and back.
 */
package com.welrelio.reader.reader.readingtrainings

import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.readingtrainings.Trainings.book
import com.welrelio.reader.reader.readingtrainings.Trainings.centreTap
import com.welrelio.reader.reader.readingtrainings.Trainings.idle
import com.welrelio.reader.reader.readingtrainings.Trainings.list
import com.welrelio.reader.reader.readingtrainings.Trainings.menuChoice
import com.welrelio.reader.reader.readingtrainings.Trainings.open
import com.welrelio.reader.reader.readingtrainings.Trainings.page
import com.welrelio.reader.reader.readingtrainings.Trainings.setting
import com.welrelio.reader.reader.readingtrainings.Trainings.vowels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Each training opened from the library with a book, its own change seen on the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FontMetricsPaint::class], instrumentedPackages = [Trainings.TIMERS])
class ReadingTrainingsTest {

    /**
     * book() writes the same text to the same file again, and this reads it back as the plain
     * source for comparisons.
     */
    private val bookText by lazy { java.io.File(book().filePath!!).readText() }
    /**
     * Splits on runs of whitespace and drops the empty piece that leading whitespace leaves.
     * Example: " a  b" gives [a, b].
     */
    private fun words(s: CharSequence) = s.split(Regex("\\s+")).filter { it.isNotEmpty() }
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun noVowelsDropsTheChosenShareOfVowels() {
        val a = open(1).get()
        val shown = page(a).toString()
        // With vowels and whitespace removed, the shown page must be a prefix of the book. This
        // shows that only vowels were dropped and every other character kept its order.
        val skeleton = bookText.filter { it !in vowels && !it.isWhitespace() }
        assertTrue(skeleton.startsWith(shown.filter { it !in vowels && !it.isWhitespace() }))
        assertTrue(shown.any { it in vowels })
        // The shown page must have fewer than 80 % of the vowels in an equally long start of the
        // book. Example: if those characters hold 100 vowels, the page may hold at most 79.
        assertTrue(shown.count { it in vowels } < bookText.take(shown.length).count { it in vowels } * 0.8)

        // After the round trip through the settings screen, the page is rebuilt from the new
        // share.
        setting(a, R.id.reading_vowels_deliverance_btn, 8) // 100 %
        assertFalse(page(a).any { it in vowels })
    }

    @Test
    fun shootingFillsThePageBarTurnsPagesAndCountsTime() {
        val a = open(2).get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.progress_bar_container).visibility)
        centreTap(a)
        // 5 s of clock after the start tap must be enough to move the page bar.
        idle(5_000)
        assertTrue(a.findViewById<ProgressBar>(R.id.page_progress_bar).progress > 0)
        idle(60_000)
        assertTrue(list(a).currentPage >= 1)
        // By this point the clock has moved about 65.5 s: 0.5 s in open, 10 ms in the tap, then 5
        // s and 60 s here.
        assertEquals("00:01", text(a, R.id.training_time_passed_tv))
    }

    @Test
    fun shootingStopsWithThePauseOrAwayAndGoesOnWithContinue() {
        val c = open(2)
        val a = c.get()
        // One number that grows as the bar fills or a page turns. Example: page 1 with progress 40
        // gives 140.
        fun shot() = list(a).currentPage * 100 + a.findViewById<ProgressBar>(R.id.page_progress_bar).progress
        centreTap(a)
        // Back right after the tap opens the organizer menu. The 30 s spent with the menu open
        // must not move the reading.
        a.onBackPressed()
        idle(30_000)
        assertEquals(0, shot())
        menuChoice(R.id.ivContinue)
        idle(5_000)
        val shotBeforeAway = shot()
        assertTrue(shotBeforeAway > 0)
        // Pausing the activity freezes the reading, and resume alone does not restart it. A new
        // centre tap is needed.
        c.pause()
        idle(60_000)
        c.resume()
        assertEquals(shotBeforeAway, shot())
        centreTap(a)
        idle(5_000)
        assertTrue(shot() > shotBeforeAway)
    }

    @Test
    fun shuffledLettersKeepEachWordsLettersAndOnHardMoveTheFirst() {
        val a = open(3).get()
        // zip pairs the shown words with the book's words from the start and stops at the shorter
        // list.
        val pairs = words(page(a)).zip(words(bookText))
        pairs.forEach { (shown, orig) ->
            assertEquals(orig.toList().sorted(), shown.toList().sorted())
            assertEquals(orig.map { it.isLetter() }, shown.map { it.isLetter() })
            // On the default difficulty, the first and last letters of every word keep their
            // places.
            assertEquals(orig.first { it.isLetter() }, shown.first { it.isLetter() })
            assertEquals(orig.last { it.isLetter() }, shown.last { it.isLetter() })
        }
        // At least one word must differ from the original, or the training would not have shuffled
        // anything.
        assertTrue(pairs.any { it.first != it.second })

        setting(a, R.id.shuffled_letters_difficulty_btn, 1)
        // After the difficulty change, some word's first letter must have moved.
        assertTrue(words(page(a)).zip(words(bookText)).any { (s, o) -> s.first { it.isLetter() } != o.first { it.isLetter() } })
    }

    @Test
    fun mirroredWordsShowThePageUpsideDown() {
        val a = open(4).get()
        val item = list(a).findViewHolderForAdapterPosition(0)!!.itemView
        // scaleY −1 flips the page item vertically.
        assertEquals(-1f, item.scaleY)
        val shown = page(a).toString()
        assertTrue(shown.contains("Every evening at six,"))
        // The text of the book's opening sentence is on the page but not at its start, so the page
        // text is not in plain order.
        assertFalse(shown.startsWith("Every"))
    }

    @Test
    fun sightFieldShowsBlocksOfTheChosenSizeAndMovesOn() {
        val a = open(5).get()
        // This training hides the reading list and shows the words in the block text views
        // instead.
        assertEquals(View.INVISIBLE, list(a).visibility)
        a.findViewById<View>(R.id.add_words_count_btn).performClick()
        a.findViewById<View>(R.id.add_words_count_btn).performClick()
        assertEquals("Words: 3", text(a, R.id.words_count_tv))
        // the block on screen grows in place
        assertEquals(words(bookText).subList(0, 3), words(text(a, R.id.words_left_block_tv)))

        centreTap(a)
        // A block lasts one word's time, 60 000 / speed ms computed with integer division, times
        // the 3 words in the block. At 300 words/min that is 200 × 3 = 600 ms.
        idle(60_000 / list(a).autoReadingSpeed * 3L)
        assertEquals(words(bookText).subList(3, 6), words(text(a, R.id.words_left_block_tv)))
        idle(60_000 / list(a).autoReadingSpeed * 3L)
        assertEquals(words(bookText).subList(6, 9), words(text(a, R.id.words_left_block_tv)))

        // The choice made in settings replaces the count set with the buttons.
        setting(a, R.id.words_in_block_btn, 4)
        assertEquals("Words: 5", text(a, R.id.words_count_tv))
    }

    @Test
    fun stormMethodRaisesTheSpeedWhileRunning() {
        val c = open(6)
        val a = c.get()
        centreTap(a)
        assertTrue(list(a).isAutoScrollInProcess)
        // The speed starts at 300 and keeps it for the first 20 s of running.
        idle(1_000)
        assertEquals("300 words/min", text(a, R.id.top_navigation_speed_tv))
        // With 21.5 s of running, the clock has passed the first 20 s step, so the speed reads one
        // step higher.
        idle(20_500)
        assertEquals("350 words/min", text(a, R.id.top_navigation_speed_tv))

        a.onBackPressed()
        // Continue, chosen right after Back, resumes scrolling, and the ramp goes on from where it
        // was.
        menuChoice(R.id.ivContinue)
        assertTrue(list(a).isAutoScrollInProcess)
        idle(20_000)
        assertEquals("400 words/min", text(a, R.id.top_navigation_speed_tv))
        // Pausing the activity stops the scrolling. After the tap restarts it, the ramp keeps
        // climbing instead of starting again at 300.
        c.pause().resume()
        centreTap(a)
        assertTrue(list(a).isAutoScrollInProcess)
        idle(20_000)
        assertEquals("450 words/min", text(a, R.id.top_navigation_speed_tv))
    }

    @Test
    fun riddanceScrollsWhileTheUserTapsTheBeatAndPausesWhenTappingStops() {
        // the beat asset as Robolectric's media player sees it, and each player the screen makes
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_500, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records the shadow of every player created, so last() is the newest one.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val a = open(7).get()
        setting(a, R.id.beat_volume_btn, 3)
        centreTap(a)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        assertEquals(0.5f, players.last().leftVolume)

        val drums = a.findViewById<View>(R.id.reading_drums_container)
        // Three taps 1 s apart keep the scrolling going. After 3 s with no tap it pauses, and a
        // single tap starts it again.
        repeat(3) { idle(1_000); drums.performClick() }
        assertTrue(list(a).isAutoScrollInProcess)
        idle(3_000)
        assertFalse(list(a).isAutoScrollInProcess)
        drums.performClick()
        assertTrue(list(a).isAutoScrollInProcess)
    }

    @Test
    fun stereoShowsTwoEqualBlocksOnTheChosenBackgroundAndColour() {
        val a = open(8).get()
        val left = a.findViewById<TextView>(R.id.words_left_block_tv)
        val right = a.findViewById<TextView>(R.id.words_right_block_tv)
        assertEquals(View.VISIBLE, right.visibility)
        assertTrue(left.text.isNotBlank())
        assertEquals(left.text.toString(), right.text.toString())
        // The default background is a plain ColorDrawable.
        assertTrue(a.findViewById<View>(R.id.left_background).background is ColorDrawable)

        setting(a, R.id.reading_background_btn, 2)
        setting(a, R.id.text_color_btn, 1)
        assertEquals(a.getColor(R.color.white), right.currentTextColor)
        assertNotEquals(null, a.findViewById<View>(R.id.right_background).background)
        // The background choice replaces the plain colour with a drawable of another kind.
        assertFalse(a.findViewById<View>(R.id.right_background).background is ColorDrawable)
    }

    @Test
    fun fastReadingFromTheNeuralStepHighlightsWordByWord() {
        val a = open(9, "IS_NEURAL_TRAINING" to true).get()
        // single() fails unless exactly one BackgroundColorSpan is on the page. The result is the
        // text under that span.
        fun highlighted() = (page(a) as Spanned).let { shown ->
            val span = shown.getSpans(0, shown.length, BackgroundColorSpan::class.java).single()
            shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString()
        }
        val first = highlighted()
        // Waits one word's time, 60 000 / speed ms. At 300 words/min that is 200 ms, after which
        // the highlight must have moved.
        idle(60_000L / list(a).autoReadingSpeed)
        assertTrue(bookText.contains(first))
        assertNotEquals(first, highlighted())
        assertTrue(text(a, R.id.training_time_remained_tv).matches(Regex("\\d\\d:\\d")))
        // Back stops the highlighting and puts the plain page back
        a.onBackPressed()
        // After Back the page may no longer be Spanned, and that counts as zero spans.
        assertEquals(0, (page(a) as? Spanned)?.getSpans(0, page(a).length, BackgroundColorSpan::class.java)?.size ?: 0)
    }
}
