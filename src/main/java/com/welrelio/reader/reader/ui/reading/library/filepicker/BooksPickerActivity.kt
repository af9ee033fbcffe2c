/*
 * Lets the user browse external storage, add a book file to the library database, and return a
 * chosen book to the caller as the activity result. On creation it loads every stored book into
 * myBooksList, an in-memory copy that is used for duplicate checks and grows with each save. Each
 * click is handled after a delay. A directory is pushed as a fragment on the back stack, with
 * mCurrentPath and the title kept in step. A file goes through the duplicate check, the extension
 * switch, fb2 conversion to epub where needed, and then saveBook. Back goes up one level until the
 * start path, then cancels.
 */
package com.welrelio.reader.reader.ui.reading.library.filepicker

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.github.mertakdut.Reader
import com.google.android.material.snackbar.Snackbar
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Book
import com.welrelio.reader.reader.ui.component.App
import com.welrelio.reader.reader.util.ConvLib
import com.nbsp.materialfilepicker.filter.CompositeFilter
import com.nbsp.materialfilepicker.filter.PatternFilter
import com.nbsp.materialfilepicker.ui.DirectoryFragment
import com.nbsp.materialfilepicker.ui.FilePickerActivity
import com.nbsp.materialfilepicker.utils.FileUtils
import java.io.File
import java.io.FileFilter
import java.util.regex.Pattern
import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition

class BooksPickerActivity : FilePickerActivity() {

    /**
     * Root of browsing; onBackPressed compares mCurrentPath with it to choose between going up a
     * level and cancelling.
     */
    private val mStartPath = Environment.getExternalStorageDirectory().absolutePath
    private var mCurrentPath: String = "/"
    /**
     * Handed to every DirectoryFragment so each listed directory applies the same filter.
     */
    private var mFilter: CompositeFilter? = null
    private var orm: PultusORM? = null
    private var myBooksList: ArrayList<Book> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The database must be set before retrieveMyBooks runs; with a null orm the find returns
        // null and the list stays empty.
        orm = (application as App).dbInstance
        mCurrentPath = mStartPath
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        initFilter()
        initToolbar()
        retrieveMyBooks()
    }

    private fun initFilter() {
        // A bare Pattern is wrapped into a one-element CompositeFilter so mFilter has a single
        // type; any other extra is cast as it stands.
        val filter = intent.getSerializableExtra(ARG_FILTER)
        if (filter is Pattern) {
            mFilter = CompositeFilter(arrayListOf<FileFilter>(PatternFilter(filter, false)))
        } else {
            mFilter = filter as CompositeFilter
        }
    }

    private fun initToolbar() {
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back_toolbar)
        upArrow?.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)
    }

    private fun retrieveMyBooks() {
        // Covers read here fill coverAsBytes only on the in-memory copies; they come from the
        // converted file when there is one, else from the original.
        val books = orm?.find(Book())
        myBooksList = arrayListOf()
        books?.forEach {
            it as Book
            if (it.type.equals("epub", true)) {
                val reader = Reader()
                val path = it.convertedFilePath ?: it.filePath
                // A moved or damaged file keeps the book in the list without a cover.
                try {
                    reader.setFullContent(path)
                    it.coverAsBytes = reader.coverImage
                } catch (exp: Exception) {
                }
            }
            myBooksList.add(it)
        }
    }

    override fun onFileClicked(clickedFile: File) {
        // Each click posts its own task, run 150 ms later on this thread's looper.
        Handler().postDelayed({
            handleFileClicked(clickedFile)
        }, 150)
    }

    private fun handleFileClicked(clickedFile: File) {
        if (clickedFile.isDirectory) {
            mCurrentPath = clickedFile.path
            // A click on /storage/emulated is sent to the external storage directory instead of
            // that parent folder.
            if (mCurrentPath.equals("/storage/emulated")) {
                mCurrentPath = Environment.getExternalStorageDirectory().absolutePath
            }
            // The path is updated before the fragment is pushed and the title refreshed, so the
            // title shows the directory just opened.
            addFragmentToBackStack(mCurrentPath)
            updateTitle()
        } else {
            checkFile(clickedFile)
        }
    }

    private fun updateTitle() {
        if (supportActionBar == null) {
            return
        }
        // An empty path is shown as "/".
        supportActionBar!!.title = if (mCurrentPath.isEmpty()) "/" else mCurrentPath
    }

    private fun addFragmentToBackStack(path: String) {
        fragmentManager
                .beginTransaction()
                .replace(R.id.container, DirectoryFragment.getInstance(path, mFilter))
                .addToBackStack(null)
                .commit()
    }

    /**
     * super.onBackPressed is never called, so back navigation is handled entirely here.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if (mCurrentPath != mStartPath) {
            fragmentManager.popBackStack()
            // The path loses its last segment to match the popped fragment; once it equals
            // mStartPath, the next back press cancels.
            mCurrentPath = FileUtils.cutLastSegmentOfPath(mCurrentPath)
            updateTitle()
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun checkFile(clickedFile: File) {
        val filePath = clickedFile.path
        val book: Book? = findBookInMyLibrary(filePath) // Book is already added to library
        if (book != null) {
            val text = getString(R.string.library_snackbar_msg_book_already_in_library)
            showSnackBar(text, book)
            return
        }
        prepareFileForSaving(clickedFile)
    }

    private fun findBookInMyLibrary(filePath: String): Book? {
        myBooksList.forEach {
            // Either the picked path or the converted path matches, ignoring case, so clicking an
            // fb2 file or its generated .epub both count as already added.
            if (it.filePath.equals(filePath, true) || it.convertedFilePath.equals(filePath, true)) {
                return it
            }
        }
        return null
    }

    private fun prepareFileForSaving(file: File) {
        val filePath =  file.absolutePath
        // The extension is the text after the last dot, or empty without one; an empty extension
        // fails the support check.
        val extension = file.extension

        Log.d("File", "Extension :: $extension")

        if (!isSupportedExtension(extension.lowercase())) {
            val text = getString(R.string.library_error_unsupported_format)
            Snackbar.make(findViewById<Toolbar>(R.id.toolbar), text, Snackbar.LENGTH_LONG).show()
            return
        }

        // Only supported lowercase extensions reach this switch; fb2 and zip both go through
        // conversion.
        when (extension.lowercase()) {
            "txt" -> saveTxtBook(file)
            "epub" -> saveEpubBook(filePath, null)
            "fb2" -> prepareFb2Book(filePath)
            "zip" -> prepareFb2Book(filePath)
        }
    }

    private fun isSupportedExtension(ext: String): Boolean {
        return ext == "txt" || ext == "fb2" || ext == "epub" || ext == "zip"
    }

    private fun prepareFb2Book(filePath: String) {
        // Output sits beside the source with .epub appended, so novel.fb2 becomes novel.fb2.epub;
        // a result of 0 is treated as success, and any other value shows the save error.
        val outFilePath = "$filePath.epub"
        val result = ConvLib.fb2ToEpub(filePath, outFilePath, this)
        if (result == 0) {
            // The picked file stays as filePath and the generated epub becomes convertedFilePath,
            // which is what findBookInMyLibrary checks both of.
            saveEpubBook(filePath, outFilePath)
        } else {
            val text = getString(R.string.library_error_while_save)
            Snackbar.make(findViewById<Toolbar>(R.id.toolbar), text, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun saveTxtBook(file: File) {
        // A text book needs no parsing: its file name is the title, and no author, language or
        // cover is set.
        var book = Book()
        book.title = file.name
        book.filePath = file.absolutePath
        book.type = "txt"

        saveBook(book)
    }

    private fun saveEpubBook(filePath: String, convertedFilePath: String?) {
        var book = Book()
        val reader = Reader()

        try {
            reader.setFullContent(convertedFilePath ?: filePath)
        } catch (exp: Exception) {
            // An unreadable epub is not saved; the same error as a failed conversion is shown.
            val text = getString(R.string.library_error_while_save)
            Snackbar.make(findViewById<Toolbar>(R.id.toolbar), text, Snackbar.LENGTH_LONG).show()
            return
        }

        // Metadata and cover come from the converted file when there is one, while filePath keeps
        // the file the user picked.
        book.title = reader.infoPackage.metadata.title
        book.author = reader.infoPackage.metadata.creator
        book.language = reader.infoPackage.metadata.language
        book.coverAsBytes = reader.coverImage
        book.filePath = filePath
        book.convertedFilePath = convertedFilePath
        book.type = "epub"

        saveBook(book)
    }

    private fun saveBook(book: Book) {
        orm?.save(book)
        // save leaves the book's id at 0, so the stored row, found again by its file path, is
        // what the list and the snackbar's open action hand on.
        val stored = orm?.find(Book(), PultusORMCondition.Builder().eq("filePath", book.filePath).build())?.lastOrNull() as? Book ?: book
        // Appended so that a later click on the same file in this session is found as a duplicate.
        myBooksList.add(stored)
        val text = getString(R.string.library_snackbar_msg_book_was_saved)
        showSnackBar(text, stored)
    }

    private fun showSnackBar(message: String, book: Book) {
        val snackBar = Snackbar.make(findViewById<Toolbar>(R.id.toolbar), message, Snackbar.LENGTH_LONG)

        // The action ends the picker with the book, whether it was just saved or already in the
        // library.
        snackBar.setAction(R.string.library_snackbar_action_open) { passBookToOpenAndClosePicker(book) }
        snackBar.setActionTextColor(ContextCompat.getColor(this, R.color.orange))
        snackBar.show()
    }

    private fun passBookToOpenAndClosePicker(book: Book) {
        val data = Intent()
        // The caller reads the book from the book_to_open extra alongside RESULT_OK.
        data.putExtra("book_to_open", book)
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}
