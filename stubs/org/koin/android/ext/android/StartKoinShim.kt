// Stand-in for Koin 1.x's startKoin(context, modules) (org.koin.android.ext.android), for this
// project's build and Robolectric runs: a thin shim onto koin-android 2.2.3.
package org.koin.android.ext.android

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.context.startKoin as koinStart

fun startKoin(context: Context, modules: List<Module>) {
    stopKoin()
    koinStart {
        androidContext(context)
        modules(modules)
    }
}
