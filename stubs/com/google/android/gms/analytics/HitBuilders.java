// Stand-in for Google Analytics' HitBuilders, for this project's build and Robolectric runs: it does nothing but let the calls run.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
