// Stand-in for Google Mobile Ads' MobileAds, for this project's build and Robolectric runs: it does nothing but let the calls run.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
