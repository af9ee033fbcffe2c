// Stand-in for MPAndroidChart's Chart base view (data, description, legend), for this project's
// build and Robolectric runs.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.Locale;

public abstract class Chart<T extends ChartData<?>> extends View {
    private T data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    protected float extraLeft, extraTop, extraRight, extraBottom;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Stored only: LineChart draws with a fixed inset, while the library adds these offsets to the
     * chart's margins.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    /** Draws the final state at once. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    /**
     * The highlights are ignored, unlike the library, which draws indicators for them.
     */
    public void highlightValues(Highlight[] highlights) {
        invalidate();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected static <E extends Entry> String formatValue(IDataSet<E> set, E entry, float value, int index) {
        if (set.getValueFormatter() != null) {
            return set.getValueFormatter().getFormattedValue(value, entry, index, null);
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }
}
