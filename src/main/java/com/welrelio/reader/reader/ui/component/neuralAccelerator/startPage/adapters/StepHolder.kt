/*
 * Binds one row of a vertical step list. From the row position and the step's current and opened
 * flags it picks the circle drawable, the circle's padding and how far the connecting line is
 * shifted, then shows the step name. A row whose step is current reports its position through
 * OnCurrentListener, which StepsAdapter implements to track the current step.
 */
package com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.NeuralStep
import com.welrelio.reader.reader.util.DimensionUtils

import kotterknife.bindView

class StepHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface OnCurrentListener {
        fun onCurrent(current: Int)
    }

    private val tvStep: TextView by bindView(R.id.tvStep)
    private val viewVLine: View by bindView(R.id.viewVLine)
    private val viewCircle: ImageView by bindView(R.id.viewCircle)
    private val viewVLine2: View by bindView(R.id.viewVLine2)

    /**
     * Position is tested against 0 before size - 1, so in a one-row list (size 1) the row takes
     * the first-row branch and its line moves down 27dp. First and last rows always show a ring,
     * and only middle rows can show the dot.
     */
    fun bind(position: Int, step: NeuralStep, size: Int, currentListener: OnCurrentListener) {
        if (position == 0) {
            if (step.current) viewCircle.setImageResource(R.drawable.circle_inside_ring_selected)
            else viewCircle.setImageResource(R.drawable.circle_inside_ring_no_selected)
            viewCircle.setPadding(0, 0, 0, 0)
            viewVLine.translationY = DimensionUtils.convertDpToPixel(27f, itemView.context)
        } else if (position == size - 1) {
            if (step.current) viewCircle.setImageResource(R.drawable.circle_inside_ring_selected)
            else viewCircle.setImageResource(R.drawable.circle_inside_ring_no_selected)
            viewCircle.setPadding(0, 0, 0, 0)
            // The last row moves the line up by 27dp, the opposite of the first row's downward
            // shift.
            viewVLine.translationY = DimensionUtils.convertDpToPixel(-27f, itemView.context)
        } else {
            if (step.current) {
                viewCircle.setImageResource(R.drawable.circle_inside_ring_selected)
                viewCircle.setPadding(0, 0, 0, 0)
                viewVLine.translationY = DimensionUtils.convertDpToPixel(27f, itemView.context)
            } else if (step.opened) {
                viewCircle.setPadding(0, 0, 0, 0)
                viewVLine.translationY = DimensionUtils.convertDpToPixel(27f, itemView.context)
                viewCircle.setImageResource(R.drawable.circle_inside_ring_no_selected)
            } else {
                // This is a middle step that is neither current nor opened: a dot inset 5dp on
                // each side, with the line left unshifted.
                viewCircle.setImageResource(R.drawable.circle_dot)
                viewCircle.setPadding(getPadding(5), getPadding(5), getPadding(5), getPadding(5))
                viewVLine.translationY = 0f
            }
        }

        // This runs on every bind, including rebinds while scrolling, so the listener ends up
        // holding whichever current row was bound last.
        if (step.current) {
            currentListener.onCurrent(position)
        }
        tvStep.text = step.name
    }

    /**
     * Converts the dp amount through DimensionUtils and truncates the float toward zero for
     * setPadding.
     */
    private fun getPadding(pad: Int): Int {
        return DimensionUtils.convertDpToPixel(pad.toFloat(), itemView.context).toInt()
    }
}
