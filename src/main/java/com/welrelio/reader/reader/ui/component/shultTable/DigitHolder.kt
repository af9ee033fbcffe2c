/*
 * Binds one digit cell of the table view. It sets the row height, colours the text, shows the
 * digit and sends clicks to the listener with the cell's position, digit and view. When
 * multicolour mode is on, a fresh Random picks one of four colours on each bind, so a rebound cell
 * can change colour.
 */
package com.welrelio.reader.reader.ui.component.shultTable

import android.graphics.Color
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.welrelio.reader.reader.R
import java.util.Random
import android.widget.TextView

class DigitHolder(itemView: View) {
    var clRoot: ConstraintLayout? = itemView.findViewById(R.id.clRoot)
    var tvDigit: TextView? = itemView.findViewById(R.id.tvDigit)
    private var view: View? = itemView
    private val colors = intArrayOf(
        R.color.colorRed, R.color.colorBlack, R.color.colorGreen, R.color.orange
    )

    fun bind(
        position: Int,
        digit: Int,
        onDigitClickListener: OnDigitClickListener?,
        isMulticolor: Boolean,
        rowHeight: Int
    ) {
        // A rowHeight of 0 leaves the layout's own height unchanged.
        if (rowHeight != 0 && view != null && view!!.layoutParams != null)
            view!!.layoutParams.height = rowHeight

        if (isMulticolor) {
            // nextInt(4) gives 0 to 3, which covers every index of the four-entry colors array.
            val color = colors[Random().nextInt(4)]
            tvDigit?.setTextColor(ContextCompat.getColor(view!!.context, color))
        } else {
            tvDigit?.setTextColor(Color.BLACK)
        }

        tvDigit?.text = digit.toString()

        // The listener runs at click time rather than bind time, so it reports the position and
        // digit from the most recent bind.
        view?.setOnClickListener {
            onDigitClickListener?.onClicked(
                position,
                digit,
                view!!
            )
        }
    }
}
