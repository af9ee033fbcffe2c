/*
 * Fills a square-celled grid for a line-of-sight exercise, where each cell shows its own string
 * from list. The exceptions are the target cells and the centre cell (count / 2), which shows a
 * dot. init picks four edge target indices from the grid size, plus four corners when dotsCount is
 * 8. Target cells show the strings given to setNewLetters, in the order first to eighth. While no
 * strings have been given, each target shows a dot whose background pulses green. getView reuses
 * recycled views through a tag-held LetterHolder, and setRowHeight resizes every cell.
 */
package com.welrelio.reader.reader.ui.component.lineOfSight

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welrelio.reader.reader.R
import kotterknife.bindView

/**
 * list holds one string per cell, and its size decides the grid; a dotsCount of 8 adds corner
 * targets.
 */
class LettersAdapter(
        private val list: List<String>?,
        private val dotsCount: Int
) : BaseAdapter() {

    /**
     * Strings for the targets in order first to eighth; while this stays empty, targets show the
     * pulsing dot.
     */
    private var fourLetters = arrayListOf<String>()
    private var isNewLettersSet = false
    /**
     * Side length in pixels applied to every cell; 0 leaves the inflated size.
     */
    private var rowHeight = 0
    /**
     * Cell indices of the targets; all of them stay 0 for a grid size init does not know.
     */
    var first = 0
    var second = 0
    var third = 0
    var fourth = 0
    var fifth = 0
    var sixth = 0
    var seventh = 0
    var eighth = 0

    init {
        // Positions of the cells that show the target letters, per grid size
        // Indices read as rows of nine. For 45 cells, 4 and 40 are the middles of the top and
        // bottom rows, 18 and 26 are the ends of the middle row, and 0, 8, 36 and 44 are the
        // corners. Any other count leaves every index at 0.
        when (count) {
            // count is getCount(), already usable here because list is assigned before init runs.
            45 -> {
                first = 4
                second = 18
                third = 26
                fourth = 40
                // With any dotsCount other than 8, fifth to eighth stay 0 and are ignored by the
                // four-dot path.
                if (dotsCount == 8) {
                    fifth = 0
                    sixth = 8
                    seventh = 36
                    eighth = 44
                }
            }
            // Seven rows of nine: 27 and 35 are the ends of row 3, the middle row, and 54 and 62
            // are the last row's corners.
            63 -> {
                first = 4
                second = 27
                third = 35
                fourth = 58
                if (dotsCount == 8) {
                    fifth = 0
                    sixth = 8
                    seventh = 54
                    eighth = 62
                }
            }
            // Nine rows: 36 and 44 are the ends of row 4, the middle row, and 76 is the middle of
            // the last row.
            81 -> {
                first = 4
                second = 36
                third = 44
                fourth = 76
                if (dotsCount == 8) {
                    fifth = 0
                    sixth = 8
                    seventh = 72
                    eighth = 80
                }
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: LetterHolder
        // The holder is kept in the view tag so a recycled convertView skips both inflation and
        // view lookup.
        if (convertView == null) {
            view = LayoutInflater.from(parent?.context).inflate(R.layout.abc_item_letter, parent, false)
            holder = LetterHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as LetterHolder
        }

        // A null list or null entry leaves a recycled view showing whatever it showed before.
        if (list?.get(position) != null) {
            holder.bind(position, list[position], fourLetters, rowHeight, count, dotsCount,
                    first, second, third, fourth, fifth, sixth, seventh, eighth)
        }

        return view
    }

    /**
     * The list needs at least four entries, or eight when dotsCount is 8, because bind indexes it
     * directly.
     */
    fun setNewLetters(newLetters: ArrayList<String>) {
        this.fourLetters = newLetters
        isNewLettersSet = true
        notifyDataSetChanged()
    }

    /**
     * Rebinding every visible cell makes each one a square of this size.
     */
    fun setRowHeight(height: Int) {
        this.rowHeight = height
        notifyDataSetChanged()
    }

    /**
     * Extends RecyclerView.ViewHolder only to keep itemView, even though the adapter is a
     * BaseAdapter.
     */
    class LetterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvLetter: TextView by bindView(R.id.tvLetter)

        fun bind(position: Int, item: String, four: ArrayList<String>,
                 rowHeight: Int, count: Int, dotsCount: Int, first: Int, second: Int, third: Int, fourth: Int,
                 fifth: Int, sixth: Int, seventh: Int, eighth: Int) {

            // A rowHeight of 0 means no size is known yet, so the layout params stay as inflated.
            if (rowHeight != 0) {
                itemView.layoutParams.height = rowHeight
                itemView.layoutParams.width = rowHeight
            }

            if (dotsCount == 8) {
                eightDots(first, second, third, fourth, four, item, count, position, fifth, sixth, seventh, eighth)
            } else if (position == first || position == second || position == third || position == fourth) {
                if (!four.isEmpty()) {
                    // The fourth target falls through to else and reads four[3].
                    when (position) {
                        first -> tvLetter.text = four[0]
                        second -> tvLetter.text = four[1]
                        third -> tvLetter.text = four[2]
                        else -> tvLetter.text = four[3]
                    }
                } else {
                    // Without target strings, the cell background runs white to green and back
                    // over 3000 ms, after a 550 ms delay.
                    tvLetter.text = " • "
                    itemView.animate()
                    val colorFrom = ContextCompat.getColor(itemView.context, R.color.colorGreen)
                    val colorTo = ContextCompat.getColor(itemView.context, R.color.colorWhite)
                    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorTo, colorFrom, colorTo)
                    colorAnimation.startDelay = 550L
                    colorAnimation.duration = 3000L
                    colorAnimation.addUpdateListener { animator -> itemView.setBackgroundColor(animator.animatedValue as Int) }
                    colorAnimation.start()
                }
            } else if (position == count / 2) {
                tvLetter.text = "•"
                tvLetter.textSize = 22f

            } else {
                tvLetter.text = item
            }
        }

        /**
         * This matches the four-dot path, but has eight targets, a 1500 ms pulse, and no text size
         * change for the centre.
         */
        fun eightDots(first: Int, second: Int, third: Int, fourth: Int, four: ArrayList<String>, item: String,
                      count: Int, position: Int, fifth: Int, sixth: Int, seventh: Int, eighth: Int) {
            if (position == first || position == second || position == third || position == fourth
                    || position == fifth || position == sixth || position == seventh || position == eighth) {
                if (!four.isEmpty()) {
                    when (position) {
                        first -> tvLetter.text = four[0]
                        second -> tvLetter.text = four[1]
                        third -> tvLetter.text = four[2]

                        fourth -> tvLetter.text = four[3]
                        fifth -> tvLetter.text = four[4]
                        sixth -> tvLetter.text = four[5]
                        seventh -> tvLetter.text = four[6]
                        else -> tvLetter.text = four[7]
                    }
                } else {
                    tvLetter.text = " • "
                    itemView.animate()
                    val colorFrom = ContextCompat.getColor(itemView.context, R.color.colorGreen)
                    val colorTo = ContextCompat.getColor(itemView.context, R.color.colorWhite)
                    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorTo, colorFrom, colorTo)
                    colorAnimation.startDelay = 550L
                    colorAnimation.duration = 1500L
                    colorAnimation.addUpdateListener { animator -> itemView.setBackgroundColor(animator.animatedValue as Int) }
                    colorAnimation.start()
                }
            } else if (position == count / 2) {
                tvLetter.text = "•"

            } else {
                tvLetter.text = item
            }
        }
    }

    override fun getItem(position: Int) = list?.get(position)
    override fun getItemId(position: Int) = position.toLong()
    /**
     * A null list gives 0, so the grid is empty and init sets no targets.
     */
    override fun getCount() = list?.size ?: 0
}
