/*
 * Navigation target that startScreen maps to ReadingActivity, with optional intent arguments.
 */
package com.welrelio.reader.reader.presentation.navigation

import android.content.Intent

class ReadingScreen(
        argumentsSetter: Intent.() -> Unit = {}
) : Screen(argumentsSetter)
