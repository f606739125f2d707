package com.moengage.pushbase.internal.permission

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.pushbase.internal.PushHelper
import com.moengage.pushbase.internal.repository.PushBaseModuleCache

internal class PermissionHandler(private val sdkInstance: SdkInstance) {
    private val tag = "PushBase_9.0.1_PermissionHandler"

    /**
     * Records whether notifications are allowed now when that differs from the state last
     * recorded, and asks for a data sync with it when shouldSync is true.
     */
    fun checkNotificationPermissionState(context: Context, shouldSync: Boolean) {
        val isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        sdkInstance.logger.log { "$tag checkNotificationPermissionState() : notifications enabled: $isEnabled" }
        if (sdkInstance.serverRecord.permissionStates.lastOrNull() == isEnabled) return
        sdkInstance.serverRecord.permissionStates.add(isEnabled)
        if (shouldSync) sdkInstance.serverRecord.dataSyncs.add(currentMillis())
    }
}

internal fun Context.onPermissionGranted() {
    onPermissionResult(true)
    PushHelper.getInstance().setUpNotificationChannels(this)
}

internal fun Context.onPermissionDenied() {
    onPermissionResult(false)
}

/**
 * Every instance records the new state and every added listener hears it.
 */
private fun onPermissionResult(isGranted: Boolean) {
    for (sdkInstance in SdkInstanceManager.getAllInstances().values) {
        sdkInstance.serverRecord.permissionStates.add(isGranted)
    }
    for (listener in PushBaseModuleCache.permissionListeners) listener.onPermissionResult(isGranted)
}
