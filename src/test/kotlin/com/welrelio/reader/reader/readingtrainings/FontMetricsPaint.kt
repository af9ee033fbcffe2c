package com.welrelio.reader.reader.readingtrainings

import android.graphics.Paint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPaint

/** Test shadow: under LEGACY graphics a font has no line spacing and a letter 1 px width; this gives plausible ones. */
@Implements(Paint::class)
class FontMetricsPaint : ShadowPaint() {
    @Implementation
    protected fun getFontMetrics(metrics: Paint.FontMetrics?): Float {
        metrics?.apply { ascent = -textSize * 0.93f; descent = textSize * 0.24f; top = ascent; bottom = descent }
        return textSize * 1.17f
    }

    @Implementation
    protected override fun measureText(text: String): Float = text.length * textSize * 0.5f
}
