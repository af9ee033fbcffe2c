// Stand-in for MPAndroidChart's Description, for this project's build and Robolectric runs.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
