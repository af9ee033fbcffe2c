/*
 * Product identifier strings for billing, and the identifier lists the subscriptions screen sends
 * to its subscription and one-time product detail queries.
 */
package com.welrelio.reader.reader.money

const val FULL_VERSION = "full_version"
const val ID_ONE_MONTH_SUBSCRIPTION = "1_month"
const val ID_ONE_YEAR_SUBSCRIPTION = "12_month"
const val ID_THREE_MONTHS_SUBSCRIPTION = "3_month"
const val ID_SIX_MONTHS_SUBSCRIPTION = "6_month"

 const val TEST_PURCHASE = "test_inapp_purchase"
const val INAPP_BOOK_PROMO = "inapp_promo_book"

const val BOOK_PROMO = "inapp_promo_book"



val SUBS_LIST = listOf("3_month", "6_month", "12_month", "full_version")
val INAPP_LIST = listOf("full_version")
