/*
 * Router that passes each navigateTo to startScreen using its constructor context.
 */
package com.welrelio.reader.reader.presentation.navigation

import android.content.Context

class RouterImpl(
        private val context: Context
) : Router {

    override fun navigateTo(screen: Screen) {
        context.startScreen(screen)
    }
}
