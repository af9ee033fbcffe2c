// Stand-in for Crashlytics, for this project's build and Robolectric runs: it does nothing but let the calls run.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
