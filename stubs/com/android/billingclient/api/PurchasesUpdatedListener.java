// Stand-in for Google Play Billing 1.x's PurchasesUpdatedListener, for this project's build and Robolectric runs.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
