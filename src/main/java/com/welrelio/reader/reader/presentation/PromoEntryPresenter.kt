/*
 * Opens the book preview screen for the promo book from the data source and sets "PROMO_BOOK_KEY"
 * to true, which marks the entry as promotional. The view passed to attach plays no part in this
 * navigation.
 */
package com.welrelio.reader.reader.presentation

import com.welrelio.reader.reader.presentation.navigation.BookPreviewScreen
import com.welrelio.reader.reader.presentation.navigation.Router
import com.welrelio.reader.reader.repositories.PromoBookDataSource

class PromoEntryPresenter(
    private val router: Router,
    private val promoBookDataSource: PromoBookDataSource
) {
    private var view: PromoEntryView? = null

    fun onPromoBookReadClick() {
        router.navigateTo(BookPreviewScreen {
            putExtra("PROMO_BOOK_KEY", true)
            putExtra("book", promoBookDataSource.getPromoBook())
        })
    }

    fun attach(promoEntryView: PromoEntryView) {
    }

    interface PromoEntryView
}
