// Stand-in for MPAndroidChart's ViewPortHandler (passed to value formatters), for this project's build and Robolectric runs.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
