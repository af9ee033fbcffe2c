// Stand-in for MPAndroidChart's Highlight, for this project's build and Robolectric runs.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
