/*
 * A vertical, non-reversed LinearLayoutManager with a lock. While setScrollable(false) holds,
 * movement toward later items is blocked and backward movement is unaffected.
 */
package com.welrelio.reader.reader.ui.reading

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * While not scrollable, forward scrolling and forward jumps are refused and the callback is called.
 */
class ScrollSmartProcessingLinearLayoutManager(
    context: Context,
    private val onUnsuccessfulForwardScroll: () -> Unit
) : LinearLayoutManager(context, VERTICAL, false) {

    private var scrollable = true

    fun setScrollable(scrollable: Boolean) {
        this.scrollable = scrollable
    }

    fun isScrollable(): Boolean = scrollable

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // Returning 0 reports that no distance was consumed, so the list stays put; negative dy,
        // moving backward, still passes.
        if (!scrollable && dy > 0) {
            onUnsuccessfulForwardScroll()
            return 0
        }
        return super.scrollVerticallyBy(dy, recycler, state)
    }

    override fun scrollToPositionWithOffset(position: Int, offset: Int) {
        // Only positions after the first visible item count as forward; a jump to that item or an
        // earlier one still works.
        if (!scrollable && position > findFirstVisibleItemPosition()) {
            onUnsuccessfulForwardScroll()
            return
        }
        super.scrollToPositionWithOffset(position, offset)
    }
}
