// Stand-in for MPAndroidChart's Easing, for this project's build and Robolectric runs.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        EaseInOutQuad
    }
}
