/*
 * Maps touches on a view to reading actions by horizontal third. A press in the left or right
 * third is reported at once from onDown as a left or right tap. The centre third fires the
 * callback only on a confirmed single tap or on a double tap. The view's width is read once, at
 * construction, so later resizes are not seen.
 */
package com.welrelio.reader.reader.ui.reading.reading.helpers

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.welrelio.reader.reader.ui.reading.reading.interfaces.TapListener

class GestureListener constructor(val view: View, val callback: TapListener) :
    GestureDetector.SimpleOnGestureListener() {

    val width: Int

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        val tapPosition: Int = detectTapPosition(e?.x)
        if (tapPosition == POSITION_CENTER) {
            callback.onDoubleTap()
        }
        return super.onDoubleTap(e)
    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        val tapPosition: Int = detectTapPosition(e?.x)
        if (tapPosition == POSITION_CENTER) {
            callback.onCenterTap()
        }
        return super.onSingleTapConfirmed(e)
    }

    override fun onDown(e: MotionEvent?): Boolean {
        val tapPosition: Int = detectTapPosition(e?.x)
        if (tapPosition == POSITION_LEFT) {
            callback.onLeftTap()
        } else if (tapPosition == POSITION_RIGHT) {
            callback.onRightTap()
        }
        return super.onSingleTapUp(e)
    }

    /**
     * Detects in which third of the view the tap occurred
     */
    private fun detectTapPosition(position: Float?): Int {
        if (position == null) {
            return -1
        }
        if (position < width / 3) {
            return POSITION_LEFT
        }
        if (position > width / 3 && position < width / 3 * 2) {
            return POSITION_CENTER
        }
        return if (position > width / 3 * 2) {
            POSITION_RIGHT
        } else -1
    }

    companion object {
        private val POSITION_LEFT: Int = 1
        private val POSITION_CENTER: Int = 2
        private val POSITION_RIGHT: Int = 3
    }

    init {
        this.width = view.measuredWidth
    }
}
