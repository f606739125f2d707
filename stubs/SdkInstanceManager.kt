/*
 * Stand-in for the core SDK's instance registry. initialise() is the one step an app takes before
 * using the push module: it creates and registers the instance for an app id (the first one
 * registered is the default) and starts watching the app's activities for Notifier.
 */
package com.moengage.core.internal

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.model.InitConfig
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.PushConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import java.util.concurrent.ConcurrentHashMap

object SdkInstanceManager {
    private val instances = ConcurrentHashMap<String, SdkInstance>()

    @Volatile
    private var defaultInstance: SdkInstance? = null

    fun initialise(
        context: Context,
        appId: String,
        push: PushConfig = PushConfig(),
        isTestEnvironment: Boolean = false
    ): SdkInstance {
        val application = context.applicationContext as Application
        GlobalState.debugBuild = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        Notifier.watchActivities(application)
        val sdkInstance = SdkInstance(InstanceMeta(appId, isTestEnvironment), InitConfig(appId, push))
        instances[appId] = sdkInstance
        if (defaultInstance == null) defaultInstance = sdkInstance
        return sdkInstance
    }

    fun getInstanceForAppId(appId: String): SdkInstance? = instances[appId]

    fun getDefaultInstance(): SdkInstance? = defaultInstance

    fun getAllInstances(): Map<String, SdkInstance> = instances
}
