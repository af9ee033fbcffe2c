// Stand-in for Google Analytics' Tracker, for this project's build and Robolectric runs: it does nothing but let the calls run.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
