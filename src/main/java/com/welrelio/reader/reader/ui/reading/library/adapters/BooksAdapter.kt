/*
 * Binds a list of books to rows that each show the first letter of the title, the title, the
 * progress and a cover. Taps and long presses on a row pass that row's book to the constructor
 * lambdas. The long-press lambda's Boolean return tells the view whether the press was consumed.
 * update swaps in a new list and redraws every row.
 */
package com.welrelio.reader.reader.ui.reading.library.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.util.BitmapHelper
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.math.ceil

class BooksAdapter(
        val clickListener: (Book) -> Unit,
        val longClickListener: (Book) -> Boolean
        )
    : RecyclerView.Adapter<BooksAdapter.Holder>() {

    private var bookList = ArrayList<Book>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.library_book_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val bookItem = bookList[position]
        holder.display(bookItem)
        // The listeners are set again on every bind, so a reused row reports the book it currently
        // shows rather than an earlier one.
        holder.itemView.setOnClickListener {clickListener(bookItem)}
        holder.itemView.setOnLongClickListener{ longClickListener(bookItem)}
    }

    override fun getItemCount() = bookList.size

    fun update(bookList: ArrayList<Book>) {
        // The list is kept by reference, not copied, so later changes by the caller appear only
        // after the next notify.
        this.bookList = bookList
        notifyDataSetChanged()
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView){

        var bookIcon = itemView.findViewById<CircleImageView>(R.id.book_icon)

        var bookIconLetter = itemView.findViewById<TextView>(R.id.book_icon_letter)

        var bookTitle = itemView.findViewById<TextView>(R.id.book_title)

        var bookProgress = itemView.findViewById<TextView>(R.id.book_progress)

        fun display( item: Book){
            // Holds the first character of the title, which stays visible only when no cover is
            // decoded.
            bookIconLetter.text = item.title[0].toString()

            bookTitle.text = item.title

            // Progress is rounded up before formatting; for example, 42.1 becomes 43.
            bookProgress.text = String.format(bookProgress.context.getString(R.string.library_book_progress_s), ceil(item.progress.toDouble()).toInt())

            // A cover is decoded only when bytes exist. A decoded cover replaces the initial-letter
            // placeholder; otherwise the row, which may be reused, shows the placeholder again.
            val bitmap = item.coverAsBytes?.let { BitmapHelper.decodeBitmapFromByteArray(it, 100, 100) }
            if (bitmap != null) bookIcon.setImageBitmap(bitmap) else bookIcon.setImageResource(R.color.colorPrimary)
            bookIconLetter.visibility = if (bitmap != null) View.GONE else View.VISIBLE
        }
    }
}
