/*
 * Multiplies a dp value by the display density to get pixels.
 */
package com.welrelio.reader.reader.util

import android.content.Context

object DimensionUtils {

    fun convertDpToPixel(dp: Float, context: Context): Float {
        return dp * context.resources.displayMetrics.density
    }
}
