package com.welrelio.reader.reader.money.controllers

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.SkuDetailsParams
import com.welrelio.reader.reader.ui.component.getAppContext

/**
 * Full version and subscriptions. The paid flag is kept in its own preferences file, so screens
 * read it at once on start, before any billing query has answered.
 */
object PurchaseController {
    private const val PREFS_NAME = "purchases"
    private const val KEY_PAYED = "is_payed"

    private var billingClient: BillingClient? = null

    /**
     * Each call replaces the client: the new listener gets the purchase updates and the state
     * listener hears when the connection is set up.
     */
    fun initBillingClient(
            purchasesUpdatedListener: PurchasesUpdatedListener,
            billingClientStateListener: BillingClientStateListener
    ) {
        billingClient?.endConnection()
        val client = BillingClient.newBuilder(getAppContext())
                .setListener(purchasesUpdatedListener)
                .build()
        billingClient = client
        client.startConnection(billingClientStateListener)
    }

    fun getPurchaseItemsDetails(skus: List<String>, listener: SkuDetailsResponseListener, skuType: String) {
        val params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(skuType)
                .build()
        billingClient?.querySkuDetailsAsync(params, listener)
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        return requireClient().queryPurchases(skuType)
    }

    /**
     * Returns the launchBillingFlow response code: BillingResponse.OK (0) when the flow opened.
     */
    fun payForFullVersion(activity: Activity, sku: String): Int {
        return launchBillingFlow(activity, sku, BillingClient.SkuType.INAPP)
    }

    fun payForSubscription(activity: Activity, sku: String): Int {
        return launchBillingFlow(activity, sku, BillingClient.SkuType.SUBS)
    }

    fun setPay(payed: Boolean) {
        preferences().edit().putBoolean(KEY_PAYED, payed).apply()
    }

    fun isPayed(): Boolean {
        return preferences().getBoolean(KEY_PAYED, false)
    }

    /**
     * The full version and an auto-renewing subscription set the same flag.
     */
    fun haveSubscription(): Boolean {
        return isPayed()
    }

    private fun launchBillingFlow(activity: Activity, sku: String, skuType: String): Int {
        val params = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(skuType)
                .build()
        return requireClient().launchBillingFlow(activity, params)
    }

    private fun requireClient(): BillingClient {
        return billingClient ?: throw IllegalStateException("initBillingClient was not called")
    }

    private fun preferences() =
            getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
