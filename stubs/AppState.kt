/*
 * Stand-in for the core SDK's app-state types that Notifier hands to its observers.
 */
package com.moengage.core.internal.notifier.appstate

enum class AppState { APP_FOREGROUND, APP_BACKGROUND }

data class AppStateData(val state: AppState)

interface AppStateObserver {
    fun onStateChange(data: AppStateData)
}
