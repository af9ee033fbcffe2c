// Stand-in for Google Mobile Ads' AdRequest, for this project's build and Robolectric runs: it does nothing but let the calls run.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
