// Stand-in for MPAndroidChart's YAxis, for this project's build and Robolectric runs.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
