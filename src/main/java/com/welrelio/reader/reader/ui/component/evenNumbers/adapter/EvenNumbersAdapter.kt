/*
 * Shows a list of Long values as rows, with a background that marks each value as even or odd and
 * an optional fixed row height. getView inflates a row only when the ListView has no view to
 * recycle, and keeps an ItemHolder in the view's tag so the bound child views are reused.
 * setRowHeight stores the height and redraws every row.
 */
package com.welrelio.reader.reader.ui.component.evenNumbers.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.util.Fonts

import kotterknife.bindView

class EvenNumbersAdapter(private val items: ArrayList<Long>? = null) : BaseAdapter() {

    /**
     * -1 means each row keeps the height from the inflated layout. Any other value is forced onto
     * every row in getView.
     */
    private var rowHeight: Int = -1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var finalConvertView = convertView
        val holder: ItemHolder?

        if (finalConvertView == null) {
            finalConvertView = LayoutInflater.from(parent?.context)
                .inflate(R.layout.abc_item_even_num, parent, false)
            holder = ItemHolder(finalConvertView)
            finalConvertView.setTag(holder)
        } else {
            holder = finalConvertView.tag as ItemHolder?
        }

        // items must not be null here. getCount returns 0 for a null list, so the list asks for no
        // rows in that case.
        val item = items!!.get(position)

        // Kotlin % keeps the sign of the dividend, so -3 % 2 is -1. Like 7, it gets the odd
        // background, while 4 and -4 get the even one.
        if (item % 2 == 0L) {
            holder?.clRoot?.background = if (finalConvertView == null) null else
                ContextCompat.getDrawable(finalConvertView.context, R.drawable.selected_good_back)
        } else {
            holder?.clRoot?.background = if (finalConvertView == null) null else
                ContextCompat.getDrawable(finalConvertView.context, R.drawable.selected_bad_back)
        }

        if (rowHeight != -1) {
            finalConvertView?.layoutParams?.height = rowHeight
        }

        holder?.bind(position, items[position])

        return finalConvertView!!
    }

    override fun getItem(position: Int): Long = items!!.get(position)

    /**
     * The value itself is used as the row ID, so equal values in the list share an ID.
     */
    override fun getItemId(position: Int): Long = items!!.get(position)

    override fun getCount(): Int = items?.size ?: 0

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clRoot: ConstraintLayout by bindView(R.id.clRoot)
        private val tvNumber: TextView by bindView(R.id.tvNumber)

        /**
         * This runs once for each inflated row, so recycled rows keep the typeface without setting
         * it again.
         */
        init {
            tvNumber.typeface = Fonts.Roboto.regular(itemView.context)
        }

        fun bind(position: Int, item: Long) {
            tvNumber.text = "${item}"
        }
    }

    fun setRowHeight(rowHeight: Int) {
        this.rowHeight = rowHeight
        notifyDataSetChanged()
    }
}
