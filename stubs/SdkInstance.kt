/*
 * Stand-in for the core SDK's instance model: one SdkInstance per app id, with its configuration,
 * logger, task handler and a record of what the real core would send to its servers.
 */
package com.moengage.core.internal.model

import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.logger.Logger
import java.util.concurrent.CopyOnWriteArrayList

class SdkInstance(
    val instanceMeta: InstanceMeta,
    val initConfig: InitConfig,
    val remoteConfig: RemoteConfig = RemoteConfig()
) {
    val logger = Logger(instanceMeta.instanceId)
    val taskHandler = TaskHandler()
    val serverRecord = ServerRecord()
}

class InstanceMeta(val instanceId: String, val isTestEnvironment: Boolean)

class InitConfig(val appId: String, val push: PushConfig = PushConfig())

class PushConfig(
    val meta: NotificationMetaConfig = NotificationMetaConfig(),
    val fcm: FcmConfig = FcmConfig(),
    val tokenRetryInterval: Long = 20L
)

/**
 * Resource ids of the icons and colour; -1 where none is configured.
 */
class NotificationMetaConfig(
    val smallIcon: Int = -1,
    val largeIcon: Int = -1,
    val notificationColor: Int = -1,
    val isMultipleNotificationInDrawerEnabled: Boolean = false,
    val isLargeIconDisplayEnabled: Boolean = true
)

class FcmConfig(val isRegistrationEnabled: Boolean = true)

/**
 * What the server last said: whether the SDK may work at all, and per device maker the SDK version
 * below which animated images are not shown (-1: none).
 */
class RemoteConfig(
    @Volatile var isAppEnabled: Boolean = true,
    val pushConfig: RemotePushConfig = RemotePushConfig()
)

class RemotePushConfig(val gifBlackListedOEMs: Map<String, Int> = emptyMap())

class TrackedEvent(val name: String, val attributes: Map<String, Any>)

/**
 * The events, push permission states and data syncs that would go to the servers, in order.
 */
class ServerRecord {
    val events: MutableList<TrackedEvent> = CopyOnWriteArrayList()
    val permissionStates: MutableList<Boolean> = CopyOnWriteArrayList()
    val dataSyncs: MutableList<Long> = CopyOnWriteArrayList()
}

data class ModuleInfo(val name: String, val version: String)
