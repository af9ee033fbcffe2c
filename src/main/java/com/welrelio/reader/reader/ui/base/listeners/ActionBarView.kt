/*
 * Lets a screen toggle its up icon and set its title.
 */
package com.welrelio.reader.reader.ui.base.listeners

interface ActionBarView {
    fun setUpIconVisibility(visible: Boolean)
    fun setTitle(titleKey: CharSequence?)
}
