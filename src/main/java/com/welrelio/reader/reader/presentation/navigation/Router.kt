/*
 * Declares a single navigation call that takes a target Screen.
 */
package com.welrelio.reader.reader.presentation.navigation

interface Router {
    fun navigateTo(screen: Screen)
}
