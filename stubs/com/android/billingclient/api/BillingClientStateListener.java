// Stand-in for Google Play Billing 1.x's BillingClientStateListener, for this project's build and Robolectric runs.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
