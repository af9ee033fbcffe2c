package com.welrelio.reader.reader.ui.reading.reading.views

import com.welrelio.reader.reader.money.controllers.PurchaseController

/**
 * The highest auto-reading speed an unpaid user may set, in words per minute.
 */
object ReadingSpeedLimit {
    const val FREE_MAX_SPEED = 600

    @JvmStatic
    fun isViolatedBy(speed: Int): Boolean = !PurchaseController.isPayed() && speed > FREE_MAX_SPEED
}
