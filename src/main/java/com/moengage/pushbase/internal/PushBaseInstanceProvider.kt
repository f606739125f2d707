/*
 * Creates each per-instance object on first request and returns the same one afterwards, so all
 * callers for an instance share one cache, one repository and one handler.
 */
package com.moengage.pushbase.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.internal.repository.PushBaseCache
import com.moengage.pushbase.internal.repository.PushBaseRepository
import com.moengage.pushbase.internal.repository.local.LocalRepositoryImpl
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one cache, repository and notification handler per instance, keyed by its app id.
 */
internal object PushBaseInstanceProvider {
    private val caches = ConcurrentHashMap<String, PushBaseCache>()
    private val repositories = ConcurrentHashMap<String, PushBaseRepository>()
    private val notificationHandlers = ConcurrentHashMap<String, NotificationHandler>()

    /**
     * getOrPut on a ConcurrentMap never replaces an existing entry, but under a race the factory
     * may run and its result be discarded.
     */
    fun getCacheForInstance(sdkInstance: SdkInstance): PushBaseCache =
        caches.getOrPut(sdkInstance.instanceMeta.instanceId) { PushBaseCache() }

    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): PushBaseRepository =
        repositories.getOrPut(sdkInstance.instanceMeta.instanceId) {
            // Only the first call per instance uses the context. Taking applicationContext keeps
            // the long-lived repository from holding the Activity or Service that was passed in.
            PushBaseRepository(LocalRepositoryImpl(context.applicationContext, sdkInstance), sdkInstance)
        }

    fun getNotificationHandlerForInstance(sdkInstance: SdkInstance): NotificationHandler =
        notificationHandlers.getOrPut(sdkInstance.instanceMeta.instanceId) { NotificationHandler(sdkInstance) }
}
