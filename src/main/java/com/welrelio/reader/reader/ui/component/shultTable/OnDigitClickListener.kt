/*
 * Callback carrying a tapped cell's position, digit and view.
 */
package com.welrelio.reader.reader.ui.component.shultTable

import android.view.View

interface OnDigitClickListener {
    fun onClicked(position: Int, digit: Int, view: View)
}
