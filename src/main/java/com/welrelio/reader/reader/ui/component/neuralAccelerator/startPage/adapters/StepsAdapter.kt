/*
 * Shows a possibly null list of NeuralStep as StepHolder rows, using a top, middle or bottom
 * layout depending on the position. The adapter passes itself to each holder as the listener, so
 * the current field follows the current step that was bound most recently.
 */
package com.welrelio.reader.reader.ui.component.neuralAccelerator.startPage.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.NeuralStep

class StepsAdapter(
    private var list: List<NeuralStep>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StepHolder.OnCurrentListener {

    /**
     * Holds the position of the current step, first taken from the list (0 if none is current),
     * then from the last bound row whose step is current.
     */
    var current = list?.indexOfFirst { it.current }?.coerceAtLeast(0) ?: 0
        private set
    /**
     * These are view types: position 0 is FIRST, the final position is LAST and all others are
     * MIDDLE. With one item, position 0 is tested first, so the top layout wins.
     */
    private val FIRST = 0
    private val MIDDLE = 1
    private val LAST = 2

    override fun onCurrent(current: Int) {
        this.current = current
    }

    /**
     * getItemCount returns 0 for a null list, so RecyclerView never calls this without a list and
     * the non-null assertion holds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as StepHolder).bind(position, list?.get(position)!!, list?.size ?: 0, this)
    }

    /**
     * Every view type gives a StepHolder and only the inflated layout differs, which keeps the
     * cast in onBindViewHolder valid.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == FIRST) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.abc_item_neural_step_top, parent, false)
            return StepHolder(view)
        } else if (viewType == LAST) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.abc_item_neural_step_bottom, parent, false)
            return StepHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.abc_item_neural_step, parent, false)
            return StepHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            FIRST
        } else if ((list != null && position == list!!.size - 1)) {
            LAST
        } else {
            MIDDLE
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }
}
