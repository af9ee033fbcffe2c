/*
 * Keeps a rated flag in the given activity's private preferences, read by isRated and written by
 * setRated.
 */
package com.welrelio.reader.reader.repositories

import android.app.Activity
import android.content.Context

class AppPreferences(activity: Activity) {

    private val preferences = activity.getPreferences(Context.MODE_PRIVATE)

    fun isRated(): Boolean {
        // Returns false when the flag was never written.
        return preferences.getBoolean(IS_RATED, false)
    }

    fun setRated(flag: Boolean) {
        val editor = preferences.edit()

        editor.putBoolean(IS_RATED, flag)
        // apply saves to disk in the background, but isRated sees the new value at once.
        editor.apply()
    }

    companion object {
        private const val IS_RATED = "is_rated"
    }
}
