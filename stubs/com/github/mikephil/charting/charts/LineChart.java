// Stand-in for MPAndroidChart's LineChart, for this project's build and Robolectric runs: keeps the
// data it is given and draws each data set as a polyline with its points and value labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends Chart<LineData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Draws no axis labels, legend or description, unlike MPAndroidChart, and reads only the Y
     * axes' grid-line flags.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LineData data = getData();
        if (data == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;
        if (maxX == minX) maxX = minX + 1;
        if (maxY == minY) maxY = minY + 1;

        float pad = dp(24);
        float left = pad, top = pad, right = getWidth() - pad, bottom = getHeight() - pad;
        if (axisLeft.isDrawGridLinesEnabled() || axisRight.isDrawGridLinesEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.LTGRAY);
            // Always five horizontal lines and no X grid, unlike the library, whose grid follows
            // the axis labels.
            for (int i = 0; i <= 4; i++) {
                float y = top + (bottom - top) * i / 4f;
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            float[][] points = new float[set.getEntryCount()][];
            for (int i = 0; i < points.length; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = left + (e.getX() - minX) / (maxX - minX) * (right - left);
                float y = bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top);
                points[i] = new float[]{x, y};
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            for (int i = 0; i < points.length; i++) {
                float x = points[i][0], y = points[i][1];
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleRadius()), paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, dp(set.getCircleRadius()) / 2, paint);
                }
                Entry e = set.getEntryForIndex(i);
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dp(set.getValueTextSize()));
                paint.setTextAlign(Paint.Align.CENTER);
                // Passes 0 as the data set index and no viewport handler to the formatter for
                // every set; the library passes each set's own index and its handler.
                canvas.drawText(formatValue(set, e, e.getY(), 0), x, y - dp(set.getCircleRadius()) - dp(4), paint);
            }
        }
    }
}
