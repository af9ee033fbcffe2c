/*
 * Shows a dialog with one radio button per reading mode, with the current mode already checked.
 * Touching any button reports that mode to the callback and dismisses the dialog. The fast and
 * stream-auto choices also open InfoAutoFastModeReadingActivity. A short version hides the usual
 * and fast buttons, which leaves only the two stream modes.
 */
package com.welrelio.reader.reader.ui.reading.reading.dialogs

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.ui.reading.reading.InfoAutoFastModeReadingActivity
import com.welrelio.reader.reader.ui.reading.reading.ReadingActivity

object ModeChooserDialog {

    /**
     * Delegates to the full overload with isShortVersion false, so all four modes are shown.
     */
    fun openDialog(
        context: Context,
        currentMode: Int,
        callback: (newMode: Int) -> Unit
    ) {
        openDialog(context, currentMode, false, callback)
    }

    fun openDialog(
        context: Context,
        currentMode: Int,
        isShortVersion: Boolean,
        callback: (newMode: Int) -> Unit
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_reading_modes, null)

        // The dialog is shown before the listeners are attached because each listener needs this
        // reference to dismiss it.
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.dialog_mode_chooser_title))
            .setView(view)
            .show()

        val usualRb = view.findViewById<AppCompatRadioButton>(R.id.reading_mode_usual_rb)
        val fastRb = view.findViewById<AppCompatRadioButton>(R.id.reading_mode_fast_rb)
        val streamManualRb = view.findViewById<AppCompatRadioButton>(R.id.reading_mode_stream_manual_rb)
        val streamAutoRb = view.findViewById<AppCompatRadioButton>(R.id.reading_mode_stream_auto_rb)

        // A currentMode matching none of the four constants leaves every button unchecked.
        when (currentMode) {
            ReadingActivity.READING_MODE_USUAL -> usualRb.isChecked = true
            ReadingActivity.READING_MODE_FAST -> fastRb.isChecked = true
            ReadingActivity.READING_MODE_STREAM_MANUAL -> streamManualRb.isChecked = true
            ReadingActivity.READING_MODE_STREAM_AUTO -> streamAutoRb.isChecked = true
        }

        // The touch event's action is never checked, so the callback runs on the first touch that
        // reaches the button. Returning true consumes the event, so the radio button's own click
        // handling does not run.
        usualRb.setOnTouchListener { v, event ->
            callback.invoke(ReadingActivity.READING_MODE_USUAL)
            dialog.dismiss()
            true
        }

        fastRb.setOnTouchListener { v, event ->
            callback.invoke(ReadingActivity.READING_MODE_FAST)
            // Opened after the callback has received the new mode, and the same happens in the
            // stream-auto branch.
            val intent = Intent(context, InfoAutoFastModeReadingActivity::class.java)
            context.startActivity(intent)
            dialog.dismiss()
            true
        }

        streamManualRb.setOnTouchListener { v, event ->
            callback.invoke(ReadingActivity.READING_MODE_STREAM_MANUAL)
            dialog.dismiss()
            true
        }

        streamAutoRb.setOnTouchListener { v, event ->
            callback.invoke(ReadingActivity.READING_MODE_STREAM_AUTO)
            val intent = Intent(context, InfoAutoFastModeReadingActivity::class.java)
            context.startActivity(intent)
            dialog.dismiss()
            true
        }

        // Use only as stream mode settings
        if (isShortVersion){
            // The buttons are hidden after the dialog is shown, so the dialog may briefly lay out
            // all four before these two are removed.
            usualRb.visibility = View.GONE
            fastRb.visibility = View.GONE
        }

    }

}
