// Stand-in for the Koin 1.x module DSL (org.koin.dsl.module.module), for this project's build and
// Robolectric runs: a thin shim onto koin-core 2.2.3's org.koin.dsl.module.
package org.koin.dsl.module

import org.koin.core.module.Module
import org.koin.dsl.module as koinModule

fun module(moduleDeclaration: Module.() -> Unit): Module = koinModule(moduleDeclaration = moduleDeclaration)
