/*
 * Sealed navigation target whose argumentsSetter fills the launch intent; the default adds
 * nothing.
 */
package com.welrelio.reader.reader.presentation.navigation

import android.content.Intent

sealed class Screen(
        val argumentsSetter: Intent.() -> Unit = {}
)
