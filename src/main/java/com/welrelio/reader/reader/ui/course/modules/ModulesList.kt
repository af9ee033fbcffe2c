/*
 * Lists every course module in order, from Module1 to Module6.
 */
package com.welrelio.reader.reader.ui.course.modules

import com.welrelio.reader.reader.ui.course.modules.moduleitems.Module

class ModulesList {
    companion object {
        /**
         * This is a getter rather than a stored value, so each read constructs six new Module
         * instances.
         */
        val modules: List<Module> get() = listOf(
            Module1(),
            Module2(),
            Module3(),
            Module4(),
            Module5(),
            Module6()
        )
    }
}
