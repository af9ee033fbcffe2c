// Stand-in for MPAndroidChart's AxisBase, for this project's build and Robolectric runs.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private float granularity = 1f;

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public float getGranularity() {
        return granularity;
    }

    /**
     * Unlike MPAndroidChart, this stub does not also switch granularity enforcement on.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }
}
