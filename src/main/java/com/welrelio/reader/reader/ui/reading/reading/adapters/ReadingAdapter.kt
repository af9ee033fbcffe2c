/*
 * Shows the split book pages in a RecyclerView, one TextView per page. Every item uses the same
 * view type, either default or mirrored. ReadingActivity calls update with a new page list after
 * splitting and saveFontSize before the pages are bound. Binding the last page calls the
 * end-of-book callback.
 */
package com.welrelio.reader.reader.ui.reading.reading.adapters

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook

class ReadingAdapter(val onBookEndCallBack: () -> Unit) : RecyclerView.Adapter<ReadingAdapter.Holder>() {

    companion object {
        const val TYPE_DEFAULT = 0
        const val TYPE_MIRRORED = 1
    }

    /**
     * Replaced whole by update.
     */
    var pages: ArrayList<ReadingBook.Page> = ArrayList()
    /**
     * Applies to every position, since getItemViewType ignores the position.
     */
    var itemViewType: Int = TYPE_DEFAULT
    /**
     * -1 keeps the text size set in the item layout.
     */
    var fontSize: Float = -1F


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        var view: View
        if (viewType != TYPE_MIRRORED)
            view = LayoutInflater.from(parent.context).inflate(R.layout.reading_page_item, parent, false)
        else
            view = LayoutInflater.from(parent.context).inflate(R.layout.reading_mirrored_page_item, parent, false)
        return Holder(view)
    }

    var prevPosition = -1


    /**
     * No callback happens on the very first bind. After that, each bind of the last position calls
     * the callback again. For example, with 10 pages every bind of position 9 calls it.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (prevPosition != -1)
            if (position >= pages.size - 1) {
                onBookEndCallBack()
            }
        prevPosition = position

        holder.display(pages[position])
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    override fun getItemViewType(position: Int): Int {
        return itemViewType
    }

    fun update(pages: ArrayList<ReadingBook.Page>) {
        this.pages = pages
        notifyDataSetChanged()
    }

    fun saveFontSize(textSize: Float) {
        fontSize = textSize
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pageContentTV: TextView = itemView.findViewById(R.id.page_content)

        fun display(page: ReadingBook.Page) {
            if (fontSize != -1F)
                // The size is applied on every bind, so recycled holders pick up a changed
                // fontSize.
                pageContentTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            pageContentTV.text = page.rawText
        }

    }
}
