// Stand-in for Google Play Billing 1.x's SkuDetailsResponseListener, for this project's build and Robolectric runs.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
