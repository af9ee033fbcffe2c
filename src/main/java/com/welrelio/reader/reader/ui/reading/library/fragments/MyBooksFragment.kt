/*
 * Lists the Book rows from the app database and lets the user add a file. Permission and activity
 * results are delivered to the host activity, so onStart installs callbacks on the host that route
 * both back into this fragment. A storage grant opens the picker; the picker's result reloads the
 * list and may open the chosen book.
 */
package com.welrelio.reader.reader.ui.reading.library.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nbsp.materialfilepicker.filter.CompositeFilter
import com.nbsp.materialfilepicker.filter.PatternFilter
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.ui.reading.library.adapters.BooksAdapter
import com.welrelio.reader.reader.ui.component.speedReadingTraining.SpeedReadingTrainingActivity
import com.welrelio.reader.reader.ui.reading.library.LibraryActivity
import com.welrelio.reader.reader.ui.reading.library.filepicker.BooksPickerActivity
import java.io.FileFilter
import java.util.regex.Pattern

/**
 * The books stored in the library. The add button asks for storage access, then opens the file
 * picker through the host activity; a book the picker returns opens in the book details.
 */
class MyBooksFragment : Fragment() {

    private val adapter = BooksAdapter({ openBookDetails(it) }, { false })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_books, container, false)
        val booksList = view.findViewById<RecyclerView>(R.id.rvBooks)
        booksList.layoutManager = LinearLayoutManager(context)
        booksList.adapter = adapter
        view.findViewById<View>(R.id.btnAddBook).setOnClickListener { onAddBookClick() }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Both supported hosts expose the same two callback properties. With any other host,
        // nothing is installed, and permission and picker results are not handled here.
        when (val host = activity) {
            is LibraryActivity -> {
                // Reassigned on every start, replacing whatever callback the host held before.
                host.onActivityResultCallback = { requestCode, resultCode, data -> onHostActivityResult(requestCode, resultCode, data) }
                host.onPermissionResultCallback = { requestCode, _, grantResults -> onHostPermissionResult(requestCode, grantResults) }
            }
            is SpeedReadingTrainingActivity -> {
                host.onActivityResultCallback = { requestCode, resultCode, data -> onHostActivityResult(requestCode, resultCode, data) }
                host.onPermissionResultCallback = { requestCode, _, grantResults -> onHostPermissionResult(requestCode, grantResults) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on resume picks up books added or removed while the screen was away.
        loadBooks()
    }

    private fun loadBooks() {
        // Without an attached activity, or when the application is not App, the list is left as it
        // is.
        val orm = (activity?.application as? App)?.dbInstance ?: return
        val books = ArrayList<Book>()
        // The ORM is queried with a fresh Book instance to select that table; each returned row is
        // cast back to Book.
        orm.find(Book()).forEach { books.add(it as Book) }
        adapter.update(books)
    }

    private fun onAddBookClick() {
        val host = activity ?: return
        // With read access already granted the picker opens at once; otherwise
        // onHostPermissionResult continues the flow after a grant.
        if (ContextCompat.checkSelfPermission(host, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openBooksPicker()
        } else {
            // Requested on the host activity rather than the fragment, so the answer reaches this
            // fragment through onPermissionResultCallback.
            ActivityCompat.requestPermissions(host, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_CODE_STORAGE)
        }
    }

    private fun openBooksPicker() {
        val host = activity ?: return
        // Case-insensitive match on the file ending: book.TXT and a.Epub pass, while book.pdf does
        // not.
        val bookFiles = Pattern.compile(".*\\.(txt|epub|fb2|zip)$", Pattern.CASE_INSENSITIVE)
        val intent = Intent(host, BooksPickerActivity::class.java)
        intent.putExtra(FilePickerActivity.ARG_FILTER, CompositeFilter(arrayListOf<FileFilter>(PatternFilter(bookFiles, false))))
        // Started from the host, so the result comes back through onActivityResultCallback,
        // identified by REQUEST_CODE_PICK_BOOK.
        host.startActivityForResult(intent, REQUEST_CODE_PICK_BOOK)
    }

    private fun onHostPermissionResult(requestCode: Int, grantResults: IntArray?) {
        // Only the first grant result is checked, matching the single permission requested; a
        // denial or an empty array does nothing.
        if (requestCode == REQUEST_CODE_STORAGE && grantResults?.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            openBooksPicker()
        }
    }

    private fun onHostActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_PICK_BOOK) return
        // The list reloads before the result code is checked, so even a cancelled pick refreshes
        // it.
        loadBooks()
        // A missing extra, or one that is not a Book, gives null, and no details screen opens.
        val book = data?.getSerializableExtra(LibraryActivity.KEY_BOOK_TO_OPEN) as? Book
        if (resultCode == Activity.RESULT_OK && book != null) {
            openBookDetails(book)
        }
    }

    private companion object {
        /**
         * These codes tell this fragment's results apart from others that the host receives.
         */
        const val REQUEST_CODE_PICK_BOOK = 207
        const val REQUEST_CODE_STORAGE = 206
    }
}
