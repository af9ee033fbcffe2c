/*
 * Shows a list dialog of chapter titles and passes the tapped chapter to the callback.
 */
package com.welrelio.reader.reader.ui.reading.reading.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.helpers.ReadingBook

object ChapterChooserDialog {

    fun openDialog(
        context: Context,
        chapters: ArrayList<ReadingBook.Chapter>,
        callback: (ReadingBook.Chapter) -> Unit
    ) {
        val chapterTitles = chapters.mapTo(ArrayList<CharSequence>()) { it.title }

        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.dialog_chapter_chooser_title))
            .setItems(chapterTitles.toTypedArray()) { _, which ->
                callback.invoke(chapters[which])
            }
            .show()

    }

}
