/*
 * Limits how far a promo reader can read before buying the promo book. Progress reports and forced
 * scrolls are checked against FREE_PROMO_READING_PROGRESS, and past that limit forward scrolling
 * is turned off and a purchase dialog is shown. Confirming the dialog registers the purchase
 * listener and starts payment. A successful purchase saves the book, clears isPromoReading and
 * turns scrolling back on. attach must come before any other call because view is lateinit.
 */
package com.welrelio.reader.reader.presentation

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.welrelio.reader.reader.money.controllers.InAppBillingClient

class ReadingPresenter(
    private val purchaseClient: InAppBillingClient,
    private val onBookPurchasedDelegate: BookPurchasedDelegate
) {
    private lateinit var view: ReadingView
    var isPromoReading = false
    private val onPurchaseDone = { billingResult: Int, purchases: List<Purchase> ->
        if (billingResult == 0) {
            if (purchases.any { it.sku == "inapp_promo_book" }) {
                onBookPurchasedDelegate.savePromoBook()
                isPromoReading = false
                view.enableForwardScrolling()
            }
        }
    }

    fun attach(view: ReadingView) {
        this.view = view
    }

    fun detach() {
        purchaseClient.removeListener(onPurchaseDone)
    }

    fun onIncreaseReadingProgress(currentProgress: Float) {
        if (runOutOfPromoFragment(currentProgress)) {
            stopForwardScrolling()
        }
    }

    /**
     * A forced jump is either refused with the purchase dialog or allowed, and when allowed
     * scrolling is re-enabled before moving to the page.
     */
    fun onForceScroll(page: Int, progress: Float) {
        if (runOutOfPromoFragment(progress)) {
            stopForwardScrolling()
        } else {
            view.enableForwardScrolling()
            view.scrollTo(page)
        }
    }

    fun onUnsuccessfulForwardScrolling() {
        stopForwardScrolling()
    }

    private fun stopForwardScrolling() {
        view.disableForwardScrolling()
        view.showPurchaseDialog()
    }

    private fun runOutOfPromoFragment(progress: Float): Boolean {
        // With isPromoReading true, a progress of 30.5 stops reading but exactly 30 does not. NaN
        // never stops it, since any comparison with NaN is false.
        return isPromoReading && isSupportedProgress(progress) && progress > FREE_PROMO_READING_PROGRESS
    }

    private fun isSupportedProgress(progress: Float): Boolean {
        return progress != Float.NEGATIVE_INFINITY && progress != Float.POSITIVE_INFINITY
    }

    fun onPromoDialogOkClick() {
        view.closeDialogs()
        // The listener is added only here, so purchases started elsewhere never reach
        // onPurchaseDone.
        purchaseClient.addListener(onPurchaseDone)
        purchaseClient.payInApp(view.getActivity(), "inapp_promo_book")
    }

    interface ReadingView {
        fun getActivity(): Activity?
        fun scrollTo(page: Int)
        fun enableForwardScrolling()
        fun disableForwardScrolling()
        fun closeDialogs()
        fun showPurchaseDialog()
    }

    private companion object {
        const val FREE_PROMO_READING_PROGRESS = 30
    }
}
