package com.welrelio.reader.reader.ui.reading.reading

/**
 * Reads false when there is no intent or the extra is absent.
 */
val ReadingActivity.IS_PROMO_READING: Boolean
    get() = intent?.getBooleanExtra("PROMO_READING_KEY", false) ?: false
