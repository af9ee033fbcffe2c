/*
 * Shows subscription and full-version prices and starts purchases through PurchaseController.
 * onCreate calls getPurchasesInfo, which connects the billing client with two listeners: one for
 * purchase results and one for connection setup. When setup succeeds, it runs a subscription
 * detail query and a one-time product detail query, and both callbacks write prices into the
 * TextViews. Taps on the price containers go to invokePurchaseDialog, which only starts a purchase
 * once product details have arrived. A qualifying purchase sets the paid flag and closes the
 * screen.
 */
package com.welrelio.reader.reader.money

import android.os.Bundle
import android.view.Menu
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.money.controllers.PurchaseController
import com.welrelio.reader.reader.ui.base.BaseActivity

class SubscriptionsActivity : BaseActivity() {

    /**
     * Filled by the detail query callbacks. While it is still empty, every purchase tap shows the
     * error toast instead of buying.
     */
    var skuDetailsList: List<SkuDetails> = listOf()

    override val showInterstitialAd = false
    override val showBannerAd = true

    override fun getLayoutId() = R.layout.activity_subscriptions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpIconVisibility(true)
        title = getString(R.string.dialog_buy_full_version_title)

        // Billing setup is asynchronous, so the price views stay unchanged until
        // onBillingSetupFinished and the detail callbacks run.
        getPurchasesInfo()
    }

    override fun initTypeface() {

    }

    override fun initPresenter() {

    }

    override fun initListeners() {
        findViewById<LinearLayout>(R.id.price_three_months_container).setOnClickListener {
                invokePurchaseDialog(ID_THREE_MONTHS_SUBSCRIPTION)
        }

        findViewById<LinearLayout>(R.id.price_six_months_container).setOnClickListener {
                invokePurchaseDialog(ID_SIX_MONTHS_SUBSCRIPTION)
        }

        findViewById<LinearLayout>(R.id.price_one_year_container).setOnClickListener {
            invokePurchaseDialog(ID_ONE_YEAR_SUBSCRIPTION)
        }

        findViewById<LinearLayout>(R.id.price_full_version_container).setOnClickListener {
            invokePurchaseDialog(FULL_VERSION)
        }
    }

    /**
     * FULL_VERSION takes the one-time payment path and every other id takes the subscription path,
     * and a nonzero return code shows the connectivity toast. For example, the one-year container
     * passes "12_month", which goes to payForSubscription.
     */
    private fun invokePurchaseDialog(purchaseId: String) {
        if (skuDetailsList.isNotEmpty()) {
            if (purchaseId == FULL_VERSION) {
                if (PurchaseController.payForFullVersion(this, purchaseId) != 0) {
                    showError()
                }
            } else {
                if (PurchaseController.payForSubscription(this, purchaseId) != 0) {
                    showError()
                }
            }
        } else {
            showError()
        }
    }

    private fun getPurchasesInfo() {
        // The first listener receives purchase results after a purchase flow; the second triggers
        // the price queries once the connection is ready.
        PurchaseController.initBillingClient(
            PurchasesUpdatedListener { responseCode, purchases ->
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    handlePurchase(purchases)
                }
            },
            /**
             * Listener for getting subscription and in-app products prices(amount)
             */
            object : BillingClientStateListener {

                // A disconnect is not acted on here, so prices load only if the first setup
                // succeeds.
                override fun onBillingServiceDisconnected() {
                }

                override fun onBillingSetupFinished(billingResponseCode: Int) {
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        // Each returned sku is matched to its price view, with the price and
                        // currency code joined by a space, e.g. "4.99" and "USD" give "4.99 USD".
                        // Any sku outside the three handled ids throws IllegalArgumentException.
                        PurchaseController.getPurchaseItemsDetails(SUBS_LIST, SkuDetailsResponseListener { _, skuDetailsList ->
                            this@SubscriptionsActivity.skuDetailsList = skuDetailsList

                            skuDetailsList.forEach {
                                val price = "${it.price} ${it.priceCurrencyCode}"
                                when (it.sku) {
                                    ID_THREE_MONTHS_SUBSCRIPTION -> {
                                        findViewById<TextView>(R.id.tv_price_one_month).text = price
                                    }
                                    ID_SIX_MONTHS_SUBSCRIPTION -> {
                                        findViewById<TextView>(R.id.tv_price_six_months).text = price
                                    }
                                    ID_ONE_YEAR_SUBSCRIPTION -> {
                                        findViewById<TextView>(R.id.tv_price_one_year).text = price
                                    }
                                    else -> throw IllegalArgumentException()
                                }
                            }
                        }, BillingClient.SkuType.SUBS)
                        // This callback also assigns skuDetailsList, replacing whatever the
                        // subscription callback stored, so the list that remains depends on which
                        // callback finishes last.
                        PurchaseController.getPurchaseItemsDetails(INAPP_LIST, SkuDetailsResponseListener { _, skuDetailsList ->
                            this@SubscriptionsActivity.skuDetailsList = skuDetailsList

                            skuDetailsList.forEach {
                                val price = "${it.price} ${it.priceCurrencyCode}"
                                when (it.sku) {
                                    FULL_VERSION -> {
                                        findViewById<TextView>(R.id.tv_price_full_version).text = price
                                    }
                                    else -> throw IllegalArgumentException()
                                }
                            }
                        }, BillingClient.SkuType.INAPP)
                    }
                }
            }
        )
    }

    /**
     * A purchase counts as success if it is the full version or is auto-renewing.
     * onSuccessfullyPurchased runs once for each matching purchase in the list.
     */
    private fun handlePurchase(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (purchase.sku == FULL_VERSION || purchase.isAutoRenewing) {
                onSuccessfullyPurchased()
            }
        }
    }

    // query owned purchases of the given type and finish on an auto-renewing one
    private fun checkPurchase(skuType: String) {
        // The paid flag is cleared first, so it becomes true only if the loop below finds an
        // auto-renewing purchase.
        PurchaseController.setPay(false)
        val queryPurchase = PurchaseController.queryPurchases(skuType)

        val queryPurchases = queryPurchase.purchasesList
        for (purchase in queryPurchases) {
            if (purchase.isAutoRenewing) {
                onSuccessfullyPurchased()
            }
        }
    }

    private fun onSuccessfullyPurchased() {
        // The payment is recorded in PurchaseController before the screen closes.
        PurchaseController.setPay(true)
        finish()
    }


    private fun showError() {
        Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_LONG).show()
    }

    /**
     * The menu is cleared and true is returned, so the options menu opens with no items.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        return true
    }
}
