/*
 * Draws a filled, anti-aliased circle on top of whatever the base text view has already drawn, in
 * the colour resource colorGreen. The radius is fixed once per instance, and each onDraw call
 * draws the dot again after the text.
 */
package com.welrelio.reader.reader.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.welrelio.reader.reader.R

/**
 * A text view with a green dot drawn over the centre of its text.
 */
class GreenDotTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorGreen)
    }
    /**
     * Six dp in pixels, computed at construction; for example, a density of 2.0 gives a 12 px
     * radius.
     */
    private val dotRadius = 6 * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The centre comes from the view's full width and height, padding included, not from the
        // bounds of the laid-out text.
        canvas.drawCircle(width / 2f, height / 2f, dotRadius, dotPaint)
    }
}
