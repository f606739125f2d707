/*
 * Stand-in for the core SDK's notifier: tells app-state observers when the app comes to the
 * foreground (its first started activity) or goes to the background (its last one stopped).
 */
package com.moengage.core.internal.notifier

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import java.util.concurrent.CopyOnWriteArrayList

object Notifier {
    internal val appStateObservers = CopyOnWriteArrayList<AppStateObserver>()
    private var watchedApplication: Application? = null
    private var startedActivities = 0

    fun addAppStateObserver(observer: AppStateObserver) {
        appStateObservers.add(observer)
    }

    @Synchronized
    internal fun watchActivities(application: Application) {
        if (watchedApplication === application) return
        watchedApplication = application
        startedActivities = 0
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) notifyObservers(AppState.APP_FOREGROUND)
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities == 0) notifyObservers(AppState.APP_BACKGROUND)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun notifyObservers(state: AppState) {
        for (observer in appStateObservers) observer.onStateChange(AppStateData(state))
    }
}
