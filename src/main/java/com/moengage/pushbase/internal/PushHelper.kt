package com.moengage.pushbase.internal

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.internal.observers.GlobalPushBaseStateObserver

/**
 * Module-wide entry points: finds the instance a payload belongs to and hands the work on to that
 * instance's handler and repository.
 */
internal class PushHelper private constructor() {
    private val tag = "PushBase_9.0.1_PushHelper"

    companion object {
        @Volatile
        private var instance: PushHelper? = null

        @JvmStatic
        fun getInstance(): PushHelper {
            return instance ?: synchronized(PushHelper::class.java) {
                instance ?: PushHelper().also { instance = it }
            }
        }
    }

    fun getSdkInstanceForPayload(payload: Map<String, String>): SdkInstance? =
        getSdkInstanceForAppId(payload["moe_app_id"])

    fun getSdkInstanceForPayload(payload: Bundle): SdkInstance? =
        getSdkInstanceForAppId(payload.getString("moe_app_id"))

    /**
     * A test-environment payload names the app id with a "_DEBUG" suffix.
     */
    private fun getSdkInstanceForAppId(appId: String?): SdkInstance? {
        if (appId.isNullOrBlank()) return null
        return SdkInstanceManager.getInstanceForAppId(appId.removeSuffix("_DEBUG"))
    }

    /**
     * Shows the push through the handler of the instance it belongs to.
     */
    fun handlePushPayload(context: Context, payload: Bundle) {
        val sdkInstance = getSdkInstanceForPayload(payload) ?: run {
            Logger.print { "$tag handlePushPayload() : Instance not initialised, cannot process further" }
            return
        }
        setUpNotificationChannels(context)
        PushBaseInstanceProvider.getNotificationHandlerForInstance(sdkInstance).handleNotification(context, payload)
    }

    fun logNotificationClick(context: Context, sdkInstance: SdkInstance, intent: Intent) {
        logNotificationClick(context, sdkInstance, intent.extras ?: return)
    }

    /**
     * Tracks the click and marks the campaign clicked in the inbox.
     */
    fun logNotificationClick(context: Context, sdkInstance: SdkInstance, payload: Bundle) {
        trackPushEvent(sdkInstance, "NOTIFICATION_CLICKED", payload)
        updateClickToInbox(context, sdkInstance, payload)
    }

    /**
     * Creates the module's default channel where it does not exist, and from then on again each
     * time the app comes to the foreground.
     */
    fun setUpNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isNotificationChannelExists(context, "moe_default_channel")) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel("moe_default_channel", "General", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        GlobalPushBaseStateObserver.setupGlobalStateObserver(context.applicationContext)
    }

    /**
     * Asks for POST_NOTIFICATIONS from an activity on Android 13+ while notifications are off.
     */
    fun requestPushPermission(context: Context, shouldCountRequest: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        ) {
            Logger.print { "$tag requestPushPermission() : Permission not required." }
            return
        }
        if (context !is Activity) {
            Logger.print { "$tag requestPushPermission() : Permission can only be requested from an Activity." }
            return
        }
        ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        if (shouldCountRequest) updatePushPermissionRequestCount(context, 1)
    }

    /**
     * Adds count to the request count stored for every instance.
     */
    fun updatePushPermissionRequestCount(context: Context, count: Int) {
        for (sdkInstance in SdkInstanceManager.getAllInstances().values) {
            val repository = PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            repository.updatePushPermissionRequestCount(repository.getPushPermissionRequestCount() + count)
        }
    }

    fun navigateToNotificationSettings(context: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
