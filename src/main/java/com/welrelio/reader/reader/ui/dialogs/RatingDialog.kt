/*
 * Builds an AlertDialog from the dialog_rating layout and connects its close button and rating bar
 * to the caller's callbacks. The dialog is returned without being shown, and the close button only
 * calls closeListener, so showing and dismissing are up to the caller.
 */
package com.welrelio.reader.reader.ui.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import com.welrelio.reader.reader.R

object RatingDialog {

    fun create(
        context: Context,
        layoutInflater: LayoutInflater,
        closeListener: () -> Unit,
        rateListener: (Int) -> Unit,
    ): AlertDialog {
        val dialogBuilder = AlertDialog.Builder(context)

        val view = layoutInflater.inflate(R.layout.dialog_rating, null)
        dialogBuilder.setView(view)

        view.findViewById<Button>(R.id.close_button)
            .setOnClickListener { closeListener.invoke() }

        val ratingBar = view.findViewById<RatingBar>(R.id.rating_bar)
        ratingBar.setOnRatingBarChangeListener { _, rating, fromUser ->
            if (!fromUser) return@setOnRatingBarChangeListener
            rateListener.invoke(rating.toInt())
        }

        return dialogBuilder.create()
    }
}
