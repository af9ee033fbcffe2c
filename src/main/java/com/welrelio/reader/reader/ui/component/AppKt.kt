package com.welrelio.reader.reader.ui.component

import android.content.Context

/**
 * Throws UninitializedPropertyAccessException if called before App.onCreate has run.
 */
fun getAppContext() : Context{
    return App.instance.applicationContext
}
