/*
 * Controls for an automatic reader: query it, toggle it, pause it or stop it.
 */
package com.welrelio.reader.reader.ui.reading.reading.interfaces

interface AutoReader {
    fun isRunning(): Boolean
    fun resumeOrPause()
    fun pause()
    fun stop()
}
