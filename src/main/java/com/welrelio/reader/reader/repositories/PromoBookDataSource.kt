/*
 * Builds a Book for a bundled promotional title from string resources and a raw resource.
 */
package com.welrelio.reader.reader.repositories

import android.content.Context
import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.repositories.entities.Book

class PromoBookDataSource(
        private val context: Context
) {

    fun getPromoBook(): Book {
        // A new instance is made on each call, so one caller's changes never reach another.
        val promoBook = Book()

        promoBook.title = context.resources.getString(R.string.promo_book_title)
        promoBook.author = context.resources.getString(R.string.promo_book_author)
        promoBook.type = "raw_epub"
        promoBook.rawResId = R.raw.speed_reading

        return promoBook
    }
}
