/*
 * Loads the bundled Roboto typefaces from the app's assets under the fonts folder. Each call
 * builds a new Typeface from its asset file rather than reusing an earlier one, so repeated calls
 * create repeated Typeface objects.
 */
package com.welrelio.reader.reader.util

import android.content.Context
import android.graphics.Typeface

class Fonts {
    object Roboto {
        fun regular(context: Context): Typeface {
            return Typeface.createFromAsset(context.assets, "fonts/Roboto-Regular.ttf")
        }

        fun medium(context: Context): Typeface {
            return Typeface.createFromAsset(context.assets, "fonts/Roboto-Medium.ttf")
        }

        fun bold(context: Context): Typeface {
            return Typeface.createFromAsset(context.assets, "fonts/Roboto-Bold.ttf")
        }

        fun light(context: Context): Typeface {
            return Typeface.createFromAsset(context.assets, "fonts/Roboto-Light.ttf")
        }
    }
}
