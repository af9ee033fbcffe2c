/*
 * Shows a list of word pairs in an AdapterView, one inflated row per pair. getView reuses rows
 * through the ItemHolder kept in each row's tag, fills both words, and colours the row by
 * comparing the two words. Clicks go to the optional OnItemListener. setRowHeight stores a fixed
 * height that every returned row gets, then refreshes the list.
 */
package com.welrelio.reader.reader.ui.component.pairsOfWords.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.dto.WordItemPair
import com.welrelio.reader.reader.util.Fonts
import kotterknife.bindView

class PairsOfWordsAdapter(
        private val items: ArrayList<WordItemPair>? = null
) : BaseAdapter() {

    interface OnItemListener {
        fun onClick(position: Int, item: WordItemPair, view: View)
    }

    private var onItemListener: OnItemListener? = null

    /**
     * -1 means no fixed height, so rows keep the layout's own height until setRowHeight is called.
     */
    private var rowHeight: Int = -1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row: View
        val holder: ItemHolder?
        if (convertView == null) {
            row = LayoutInflater.from(parent?.context).inflate(R.layout.abc_word_pair, parent, false)
            holder = ItemHolder(row)
            row.tag = holder
        } else {
            row = convertView
            holder = row.tag as ItemHolder?
        }
        if (rowHeight != -1) {
            // Recycled rows get the height again, so a later setRowHeight also reaches rows
            // inflated earlier.
            row.layoutParams?.height = rowHeight
        }
        holder?.bind(position, items!![position])

        val pair = items?.get(position)
        // Equal words, e.g. "cat" and "cat", get the bad background, and any difference gets the
        // good one.
        if (pair?.first == pair?.second) {
            holder?.rvRoot?.background = row.context?.let { ContextCompat.getDrawable(it, R.drawable.selected_bad_back) }
        } else {
            holder?.rvRoot?.background = row.context?.let { ContextCompat.getDrawable(it, R.drawable.selected_good_back) }
        }

        // The listener is read when the click happens, so one set after the rows were built is
        // still used.
        row.setOnClickListener { onItemListener?.onClick(position, items!![position], row) }
        return row
    }

    /**
     * Only caches the row's views for reuse through the tag.
     */
    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rvRoot: ConstraintLayout by bindView(R.id.rvRoot)
        private val tvFirst: TextView by bindView(R.id.tvFirst)
        private val tvSecond: TextView by bindView(R.id.tvSecond)

        init {
            val type = Fonts.Roboto.regular(itemView.context)
            tvFirst.typeface = type
        }

        fun bind(position: Int, item: WordItemPair) {
            tvFirst.text = item.first
            tvSecond.text = item.second
        }
    }

    fun setOnItemListener(listener: OnItemListener) {
        this.onItemListener = listener
    }

    fun setRowHeight(rowHeight: Int) {
        this.rowHeight = rowHeight
        // Makes the list call getView again so visible rows take the new height.
        this.notifyDataSetChanged()
    }

    override fun getItem(position: Int): WordItemPair {
        return items!![position]
    }

    override fun getItemId(position: Int): Long {
        return (items!![position].id).toLong()
    }

    override fun getCount(): Int {
        // A null list counts as empty, so no row is requested.
        return items?.size ?: 0
    }
}
