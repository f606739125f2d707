/*
 * Keeps the permission-result listeners in a copy-on-write set, which onPermissionResult iterates
 * while others may add or remove.
 */
package com.moengage.pushbase.internal.repository

import com.moengage.pushbase.listener.NotificationPermissionResultListener
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Module-wide state, shared by every instance.
 */
object PushBaseModuleCache {
    val permissionListeners: MutableSet<NotificationPermissionResultListener> = CopyOnWriteArraySet()
}
