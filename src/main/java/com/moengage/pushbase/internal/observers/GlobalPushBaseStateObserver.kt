/*
 * Registers an app-state observer that sets up push notification channels each time the app
 * reaches the foreground. setupGlobalStateObserver adds a single observer to Notifier, using a
 * flag checked before and inside a lock on the companion. removeGlobalStateObserver only clears
 * that flag, so the next setup call adds another observer. onStateChange logs any Throwable rather
 * than letting it escape.
 */
package com.moengage.pushbase.internal.observers

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.pushbase.internal.PushHelper

internal class GlobalPushBaseStateObserver(private val context: Context) : AppStateObserver {
    private val tag = "PushBase_9.7.0_GlobalPushBaseStateObserver"

    override fun onStateChange(data: AppStateData) {
        try {
            Logger.print {
                "$tag onStateChange() : $data"
            }
            when (data.state) {

                AppState.APP_FOREGROUND -> {
                    Logger.print {
                        "$tag onStateChange(): APP_FOREGROUND: "
                    }
                    // Runs on every foreground transition, not only the first, so channel setup is
                    // repeated each time.
                    PushHelper.getInstance().setUpNotificationChannels(context)
                }

                else -> {}
            }
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) {
                "$tag onStateChange() : "
            }
        }
    }

    companion object {
        private const val TAG = "PushBase_9.7.0_GlobalPushBaseStateObserverCompanion"

        // guarded by lock
        private var isInitialized = false

        fun setupGlobalStateObserver(context: Context) {
            Logger.print { "$TAG setupGlobalStateObserver(): " }
            // Lock-free early exit; the second check inside synchronized decides whether to
            // register when calls race.
            if (isInitialized) {
                return
            }

            synchronized(this) {
                if (!isInitialized) {
                    Logger.print { "$TAG setupGlobalStateObserver(): setting up global core event listener" }
                    Notifier.addAppStateObserver(GlobalPushBaseStateObserver(context))
                    isInitialized = true
                }
            }
        }

        fun removeGlobalStateObserver() {
            Logger.print { "$TAG removeGlobalStateObserver(): " }
            synchronized(this) {
                // Leaves the registered observer in Notifier; it only lets a later setup call
                // register a new one.
                isInitialized = false
            }
        }
    }
}
