package com.welrelio.reader.reader.ui.component

import android.content.Context

/**
 * Throws UninitializedPropertyAccessException if read before App.onCreate has run.
 */
val appContext: Context
    get() = App.instance.applicationContext
