/*
 * Wraps one billing client for one-time products. The constructor starts the connection, and
 * payInApp and checkIsPurchased use the same client. Purchase updates arrive through
 * onPurchasesUpdated and are passed on to each registered lambda.
 */
package com.welrelio.reader.reader.money.controllers

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * In-app products (the promo book). Every registered listener gets each purchase update with its
 * response code (0 = OK).
 */
class InAppBillingClient(context: Context) : PurchasesUpdatedListener {

    /**
     * Removal relies on equality, so removeListener must get the same lambda object that was
     * added.
     */
    private val listeners = mutableListOf<(Int, List<Purchase>) -> Unit>()

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .build()

    /**
     * Initializers run in declaration order, so billingClient already exists when connect runs; if
     * this block moved above that property, connect would fail.
     */
    init {
        connect()
    }

    fun addListener(listener: (Int, List<Purchase>) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Int, List<Purchase>) -> Unit) {
        listeners.remove(listener)
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        // A null purchase list becomes empty, so listeners always get a list.
        val purchased = purchases?.toList() ?: emptyList()
        // Iterating over a copy lets a listener add or remove listeners while it is being called.
        listeners.toList().forEach { it(responseCode, purchased) }
    }

    fun payInApp(activity: Activity?, sku: String) {
        // A null activity skips the purchase flow silently.
        activity ?: return
        val params = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build()
        billingClient.launchBillingFlow(activity, params)
    }

    fun checkIsPurchased(sku: String): Boolean {
        val purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
        // A null purchase list counts as not purchased.
        return purchases?.any { it.sku == sku } ?: false
    }

    fun checkIsNotPurchased(sku: String): Boolean {
        return !checkIsPurchased(sku)
    }

    private fun connect() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: Int) {
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }
}
