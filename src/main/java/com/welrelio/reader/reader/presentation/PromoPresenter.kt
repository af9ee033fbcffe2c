/*
 * Drives the promo controls on a book screen and the purchase of "inapp_promo_book". It registers
 * a purchase listener on the billing client when it is built and removes it in detach. A
 * successful purchase saves the book through BookPurchasedDelegate and disables the buy control.
 * Purchase state is read live from the billing client on each access and never cached. attach must
 * run before isPromoBookArg is set to true, before onResume and before any click handler, because
 * all of them touch the lateinit view.
 */
package com.welrelio.reader.reader.presentation

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.welrelio.reader.reader.money.controllers.InAppBillingClient
import com.welrelio.reader.reader.presentation.navigation.ReadingScreen
import com.welrelio.reader.reader.presentation.navigation.Router
import com.welrelio.reader.reader.repositories.entities.Book

class PromoPresenter(
    private val router: Router,
    private val billingClient: InAppBillingClient,
    private val onBookPurchasedDelegate: BookPurchasedDelegate
) {
    private lateinit var view: PromoView

    var isPromoBookArg = false
        set(value) {
            // Setting true shows the controls again even if the value was already true, and
            // setting false hides nothing.
            if (value) showPromoControls()
            field = value
        }
    private val isPromoReading: Boolean
        get() = billingClient.checkIsNotPurchased("inapp_promo_book")

    private val bookIsPurchased: Boolean
        get() = billingClient.checkIsPurchased("inapp_promo_book")

    private val onPurchaseDone = { billingResult: Int, purchases: List<Purchase> ->
        if (billingResult == 0) {
            if (purchases.any { it.sku == "inapp_promo_book" }) {
                onBookPurchasedDelegate.savePromoBook()
                onBookIsPurchased()
            }
        }
    }

    init {
        billingClient.addListener(onPurchaseDone)
    }

    fun onResume() {
        // This rechecks on every resume, so a purchase finished elsewhere still disables the buy
        // button.
        if (bookIsPurchased) view.disableBuyControl()
    }

    private fun onBookIsPurchased() {
        view.disableBuyControl()
    }

    fun attach(view: PromoView) {
        this.view = view
    }

    private fun showPromoControls() {
        view.hideCommonWidgets()
        view.showPromoControls()
        if (bookIsPurchased) {
            view.disableBuyControl()
        }
    }

    fun onPromoReadClick() {
        router.navigateTo(ReadingScreen {
            putExtra("book", view.currentBook)
            putExtra("PROMO_READING_KEY", isPromoReading)
        })
    }

    fun onPromoBuyClick() {
        billingClient.payInApp(view.activity, "inapp_promo_book")
    }

    fun detach() {
        billingClient.removeListener(onPurchaseDone)
    }

    interface PromoView {
        fun hideCommonWidgets()
        fun showPromoControls()
        val currentBook: Book
        fun disableBuyControl()
        val activity: Activity?
    }
}
