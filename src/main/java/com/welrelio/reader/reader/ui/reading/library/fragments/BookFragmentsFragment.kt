/*
 * Fills a RecyclerView from FragmentsFetcher each time the fragment resumes, so progress changed
 * on another screen shows on return. Taps go through the shared openBookDetails extension to the
 * host activity.
 */
package com.welrelio.reader.reader.ui.reading.library.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.repositories.local.fetchers.FragmentsFetcher
import com.welrelio.reader.reader.ui.component.speedReadingTraining.SpeedReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import com.welrelio.reader.reader.ui.reading.library.adapters.BooksAdapter

/**
 * The built-in text fragments with their reading progress; a tap opens one in the book details.
 */
class BookFragmentsFragment : Fragment() {

    /**
     * The adapter is created once per fragment instance and is reused when onCreateView runs
     * again.
     */
    private val adapter = BooksAdapter({ openBookDetails(it) }, { false })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_book_fragments, container, false)
        val booksList = view.findViewById<RecyclerView>(R.id.rvBooks)
        booksList.layoutManager = LinearLayoutManager(context)
        booksList.adapter = adapter
        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloading in onResume rather than onCreateView refreshes the list every time the screen
        // comes back; the fetched list is copied into a new ArrayList first.
        adapter.update(ArrayList(FragmentsFetcher.getBookFragments(context)))
    }
}

/**
 * Hands the book to whichever library screen hosts the fragment.
 */
internal fun Fragment.openBookDetails(book: Book) {
    // Any other host activity makes the tap do nothing.
    when (val host = activity) {
        is LibraryActivity -> host.openBookDetailsActivity(book)
        is SpeedReadingTrainingActivity -> host.openBookDetailsActivity(book)
    }
}
