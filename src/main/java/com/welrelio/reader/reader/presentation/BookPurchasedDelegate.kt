/*
 * Saves the promo book into the local PultusORM database after a purchase, and is shared by both
 * purchase listeners below.
 */
package com.welrelio.reader.reader.presentation

import com.welrelio.reader.reader.repositories.PromoBookDataSource
import com.welrelio.reader.reader.repositories.entities.Book
import ninja.sakib.pultusorm.core.PultusORM
import ninja.sakib.pultusorm.core.PultusORMCondition

class BookPurchasedDelegate(
    private val orm: PultusORM?,
    private val promoBookDataSource: PromoBookDataSource
) {
    fun savePromoBook() {
        // Without a database the call does nothing.
        orm ?: return
        val condition = PultusORMCondition.Builder().eq("type", BookType.RAW.type).build()
        val books = orm.find(Book(), condition)
        // Any stored book of type "raw_epub" counts as already saved, so repeated purchase
        // callbacks add no duplicates.
        if (books.isNotEmpty()) return
        orm.save(promoBookDataSource.getPromoBook())
    }
}
