/*
 * Lets the user pick a page number from 1 to maxPages in a NumberPicker and passes it to the
 * callback only when the choose button is pressed. Cancel closes the dialog without calling back.
 */
package com.welrelio.reader.reader.ui.reading.reading.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.welrelio.reader.reader.R

object PageChooserDialog {

    fun openDialog(
        context: Context, maxPages: Int,
        currentPage: Int, callback: (page: Int) -> Unit
    ) {

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_reading_pages, null)

        val numberPicker = view.findViewById<NumberPicker>(R.id.number_picker)
        numberPicker.maxValue = maxPages
        numberPicker.minValue = 1
        // currentPage is taken as zero-based, so page 0 appears as 1. The callback receives the
        // picker's one-based value unconverted: choosing the third page passes 3.
        numberPicker.value = currentPage + 1

        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.dialog_page_chooser_title))
            .setView(view)
            .setPositiveButton(
                context.getString(R.string.dialog_action_choose)
            ) { _, _ -> callback.invoke(numberPicker.value) }
            .setNegativeButton(
                context.getString(R.string.dialog_action_cancel)
            ) { _, _ -> }
            .show()

    }

}
