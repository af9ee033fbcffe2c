/*
 * Receives left, right, center and double taps as separate calls.
 */
package com.welrelio.reader.reader.ui.reading.reading.interfaces

interface TapListener {
    fun onLeftTap()
    fun onRightTap()
    fun onCenterTap()
    fun onDoubleTap()
}
