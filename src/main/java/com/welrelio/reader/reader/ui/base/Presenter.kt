/*
 * Keeps its view in a WeakReference so that the presenter does not hold the screen alive. start
 * and finalizeView switch an atomic alive flag on and off.
 */
package com.welrelio.reader.reader.ui.base

import android.os.Bundle

import com.welrelio.reader.reader.ui.base.listeners.BaseView

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

abstract class Presenter<T : BaseView> {
    protected var isViewAlive = AtomicBoolean()

    private var viewRef: WeakReference<T>? = null

    /**
     * Throws if setView was never called or the view has been collected.
     */
    fun getView(): T = viewRef?.get()!!

    fun setView(view: T) {
        viewRef = WeakReference<T>(view)
    }

    fun initialize(extras: Bundle) {

    }

    fun start() {
        isViewAlive.set(true)
    }

    fun finalizeView() {
        isViewAlive.set(false)
    }
}
