/*
 * Stand-in for the core SDK's global state: the main-thread handler and whether the app is a
 * debug build (read from the app's debuggable flag when an instance is initialised).
 */
package com.moengage.core.internal.global

import android.os.Handler
import android.os.Looper

object GlobalResources {
    val mainThread: Handler
        get() = Handler(Looper.getMainLooper())
}

object GlobalState {
    @Volatile
    internal var debugBuild = false

    fun isDebugBuild(): Boolean = debugBuild
}
