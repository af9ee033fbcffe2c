/*
 * Supplies the library's two tabs: index 0 is the user's book list and index 1 is the list of book
 * fragments. Both tab labels are read from resources once, when the adapter is built.
 * FragmentStatePagerAdapter calls getItem whenever a page must be created.
 */
package com.welrelio.reader.reader.ui.reading.library.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.library.fragments.BookFragmentsFragment
import com.welrelio.reader.reader.ui.reading.library.fragments.MyBooksFragment

/**
 * Library tabs adapter.
 *
 */
class LibraryPagerAdapter(fm: FragmentManager, context: Context) : FragmentStatePagerAdapter(fm) {

    private val booksTitle = context.getString(R.string.library_tabs_label_books)
    private val fragmentsTitle = context.getString(R.string.library_tabs_label_fragments)

    /**
     * Returns a new fragment on every call. Any index other than 1 gets a MyBooksFragment,
     * although getCount limits the pager to 0 and 1.
     */
    override fun getItem(i: Int): Fragment {
        return when (i) {
            0 -> MyBooksFragment()
            1 -> BookFragmentsFragment()
            else -> MyBooksFragment()
        }

    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> booksTitle
            1 -> fragmentsTitle
            else -> super.getPageTitle(position)
        }
    }

    override fun getCount(): Int {
        // This count must match the cases handled in getItem and getPageTitle.
        return 2
    }
}
