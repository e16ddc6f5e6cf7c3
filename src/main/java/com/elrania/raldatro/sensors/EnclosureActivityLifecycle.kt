/*
 * Tracks one LifecycleOwner at a time and reports its visibility. observe moves the observer
 * registration to the new owner and immediately reports whether that owner is at least STARTED.
 * onStateChanged reports true on ON_START and false on ON_STOP or ON_DESTROY. On destroy it also
 * calls clear, which drops the owner through observe(null).
 */
package com.elrania.raldatro.sensors

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Reports whether the observed lifecycle owner is visible (at least STARTED).
 *
 * The owner is released once it is destroyed.
 */
internal class EnclosureActivityLifecycle(
    private val onVisibilityChanged: (Boolean) -> Unit,
) : LifecycleEventObserver {

    private var owner: LifecycleOwner? = null
    val observing: Boolean get() = owner != null

    fun observe(next: LifecycleOwner?) {
        val previous = owner
        if (previous !== next) {
            previous?.lifecycle?.removeObserver(this)
            owner = next
            next?.lifecycle?.addObserver(this)
        }
        next?.let { onVisibilityChanged(it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Events from an owner that has since been replaced are ignored.
        if (source !== owner) return
        when (event) {
            Lifecycle.Event.ON_START -> onVisibilityChanged(true)
            Lifecycle.Event.ON_STOP -> onVisibilityChanged(false)
            Lifecycle.Event.ON_DESTROY -> {
                onVisibilityChanged(false)
                clear()
            }
            else -> Unit
        }
    }

    fun clear() = observe(null)
}
