/*
 * Builds a pause-style menu dialog from a layout with five icon buttons, each of which closes the
 * dialog and runs a callback. Help, settings and restart are optional, and their containers are
 * hidden when no callback is given. Help, settings and exit close the dialog before running their
 * callback, while restart and continue run theirs first. The dialog is returned without being
 * shown.
 */
package com.welrelio.reader.reader.ui.component.training.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.welrelio.reader.reader.R

class OrganizerDialog {
    companion object{
        fun initDialog(
            context: Context,
            onHelpClick: (() -> Unit)? = null,
            onSettingsClick: (() -> Unit)? = null,
            onRestartClick: (() -> Unit)? = null,
            onResumeClick: () -> Unit,
            onExitClick: () -> Unit
        ): AlertDialog {
            // No parent is given because the dialog supplies one; root layout params from the XML
            // are therefore not applied.
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_organizer, null)
            val llHelp = view.findViewById<LinearLayout>(R.id.help_container)
            val llSettings = view.findViewById<LinearLayout>(R.id.settings_container)
            val llRestart = view.findViewById<LinearLayout>(R.id.restart_container)

            val ivExit = view.findViewById<ImageView>(R.id.ivExit)
            val ivHelp = view.findViewById<ImageView>(R.id.ivHelp)
            val ivRestart = view.findViewById<ImageView>(R.id.ivRestart)
            val ivSettings = view.findViewById<ImageView>(R.id.ivSettings)
            val ivContinue = view.findViewById<ImageView>(R.id.ivContinue)
            // Because the dialog is not cancelable, back and outside touches do nothing, so only
            // the buttons can close it.
            val dialog = AlertDialog.Builder(context).setView(view).setCancelable(false).create()
            ivHelp.setOnClickListener {
                dialog.dismiss()
                onHelpClick?.invoke()
            }
            ivSettings.setOnClickListener {
                dialog.dismiss()
                onSettingsClick?.invoke()
            }
            ivRestart.setOnClickListener {
                // Here and in continue, the callback runs while the dialog is still showing.
                onRestartClick?.invoke()
                dialog.dismiss()
            }
            ivExit.setOnClickListener {
                dialog.dismiss()
                onExitClick()
            }
            ivContinue.setOnClickListener {
                onResumeClick()
                dialog.dismiss()
            }
            // Hide the optional actions that have no handler
            if(onHelpClick==null){
                // Hiding the container removes its whole area; its listener stays set but cannot
                // be reached.
                llHelp.visibility = View.GONE
            }
            if(onSettingsClick==null){
                llSettings.visibility = View.GONE
            }
            if(onRestartClick==null){
                llRestart.visibility = View.GONE
            }
            // The caller must call show() on the result.
            return dialog


        }

    }

}
