/*
 * Navigation target that startScreen maps to BookDetailsActivity, with optional intent arguments.
 */
package com.welrelio.reader.reader.presentation.navigation

import android.content.Intent

class BookPreviewScreen(
        argumentsSetter: Intent.() -> Unit = {}
) : Screen(argumentsSetter)
