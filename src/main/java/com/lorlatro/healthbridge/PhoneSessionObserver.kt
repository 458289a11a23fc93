/*
 * Tells PhoneSession when the whole app goes to the background and comes back, so that the session
 * locks after two minutes away. It follows the process lifecycle rather than one activity, so moving
 * between the app's own screens never counts as leaving.
 */
package com.lorlatro.healthbridge

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

internal class PhoneSessionObserver private constructor(private val context: Context) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_STOP) PhoneSession.background()
        if (event == Lifecycle.Event.ON_START) PhoneSession.foreground(context)
    }

    companion object {
        private var registered: PhoneSessionObserver? = null

        /** Registers once per process; later calls do nothing. */
        fun register(context: Context) {
            if (registered != null) return
            registered = PhoneSessionObserver(context.applicationContext)
                .also { ProcessLifecycleOwner.get().lifecycle.addObserver(it) }
        }
    }
}
