package com.welrelio.reader.reader.ui.course.modules.moduleitems

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * A message shown between parts of a lesson. The caller shows the returned dialog.
 */
class ModuleDialog(
        @StringRes private val titleRes: Int,
        @StringRes private val messageRes: Int
) : ModuleItem() {

    /**
     * Every way of closing the dialog (the button, back, a tap outside) ends in onDismiss.
     */
    fun getDialog(activity: Activity, onDismissListener: DialogInterface.OnDismissListener): Dialog {
        return AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismissListener)
                .create()
    }
}
