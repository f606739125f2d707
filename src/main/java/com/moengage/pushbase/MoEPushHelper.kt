package com.moengage.pushbase

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.internal.PushBaseInstanceProvider
import com.moengage.pushbase.internal.PushHelper
import com.moengage.pushbase.internal.PushProcessor
import com.moengage.pushbase.internal.convertMapToBundle
import com.moengage.pushbase.internal.permission.onPermissionDenied
import com.moengage.pushbase.internal.permission.onPermissionGranted
import com.moengage.pushbase.internal.repository.PushBaseModuleCache
import com.moengage.pushbase.listener.NotificationPermissionResultListener
import com.moengage.pushbase.push.PushMessageListener

/**
 * A Singleton class which provides various APIs related to MoEngage Push services.
 *
 */
class MoEPushHelper private constructor() {

    private val tag = "PushBase_9.0.1_MoEPushHelper"

    /**
     * This method checks if the passed message is from MoEngage platform or not.
     *
     * @param pushPayload A Map object as received in `GCM` receiver or `onMessageReceived()` of `FCM`.
     * @return `True` if payload is from MoEngage, `False` otherwise.
     */

    fun isFromMoEngagePlatform(pushPayload: Map<String, String>): Boolean {
        try {
            // True only when "push_from" is present and equals "moengage" exactly, case included.
            // A missing key or any other value gives false, and any thrown error is logged and
            // also gives false.
            return pushPayload.containsKey("push_from") && "moengage" == pushPayload["push_from"]
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag isFromMoEngagePlatform() : " }
        }
        return false
    }

    /**
     * Bundle form of the check above, for payloads that arrive as extras instead of a map.
     */
    fun isFromMoEngagePlatform(pushPayload: Bundle): Boolean {
        try {
            // A "push_from" value that is not stored as a String reads as null here, so it gives
            // false like a missing key.
            return pushPayload.containsKey("push_from") && "moengage" == pushPayload.getString("push_from")
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$tag isFromMoEngagePlatform() : " }
        }
        return false
    }

    /**
     * This method shows the push notification received, through the instance its payload names.
     * Call this method from `onMessageReceived()` method of your `FirebaseMessagingService`, after
     * checking the payload with [isFromMoEngagePlatform].
     *
     * @param pushPayload FCM message body as in `onMessageReceived()` of FirebaseMessagingService
     */
    fun handlePushPayload(context: Context, pushPayload: Map<String, String>) {
        PushHelper.getInstance().handlePushPayload(context, convertMapToBundle(pushPayload))
    }

    /**
     * This method logs the Impression for FCM push notification received.
     * Call this method from `onMessageReceived()` method of your `FirebaseMessagingService`, after verifying that the
     * Push payload is from MoEngage.
     *
     * @param payload FCM message body as in `onMessageReceived()` of FirebaseMessagingService
     */
    fun logNotificationReceived(context: Context, payload: Map<String, String>) {
        // Returns without logging anything when no instance matches the payload, unlike the app id
        // overload below.
        val sdkInstance = PushHelper.getInstance().getSdkInstanceForPayload(payload) ?: return
        logNotificationReceived(context, sdkInstance, payload)
    }

    /**
     * This method logs the Impression for FCM push notification received.
     * Call this method from `onMessageReceived()` method of your `FirebaseMessagingService`, after verifying that the
     * Push payload is from MoEngage.
     *
     * @param notificationPayload FCM message body as in `onMessageReceived()` of FirebaseMessagingService
     * @param appId the Id of the app as provided from the MoEngage Dashboard.
     */
    fun logNotificationReceived(context: Context, notificationPayload: Map<String, String>, appId: String) {
        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId)
        if (sdkInstance == null) {
            Logger.print {
                "$tag logNotificationReceived() : Instance not initialised, cannot process further"
            }
            return
        }
        logNotificationReceived(context, sdkInstance, notificationPayload)
    }

    private fun logNotificationReceived(
        context: Context,
        sdkInstance: SdkInstance,
        payload: Map<String, String>
    ) {
        // The full payload is written to this instance's log before the job is queued.
        sdkInstance.logger.log {
            "$tag logNotificationReceived() : Payload: $payload"
        }
        // The impression is logged through the instance's task handler, so the receiving callback
        // does not wait for it.
        val job = Job("PUSH_BASE_LOG_NOTIFICATION_IMPRESSION_TASK", false) {
            PushProcessor(sdkInstance).logNotificationImpression(context, payload)
        }
        sdkInstance.taskHandler.submit(job)
    }

    /**
     * This method logs the click action performed by user by clicking on the push notification received.
     * <p>
     * Call this method when user performs an action on the Push notification received.
     *
     * @param intent Intent as passed to BroadcastReceiver or Activity using on which the action was performed.
     */
    fun logNotificationClick(context: Context, intent: Intent) {
        // A click intent without extras carries no payload to match an instance against, so
        // nothing is logged.
        val extras = intent.extras ?: run {
            Logger.print {
                "$tag logNotificationClick() : Intent does not have extras, i.e. not payload. Returning"
            }
            return
        }
        // Both the extras and a matching instance are required before the click is recorded.
        val sdkInstance = PushHelper.getInstance().getSdkInstanceForPayload(extras) ?: run {
            Logger.print {
                "$tag logNotificationClick() : Instance not initialised, cannot process further"
            }
            return
        }
        PushHelper.getInstance().logNotificationClick(context, sdkInstance, intent)
    }

    /**
     * This method checks if the passed message is only for analytics purpose.
     * @param pushPayload A Map object as received in `GCM` receiver or `onMessageReceived()` of `FCM`.
     * @return `True` if payload is silent notification, `False` otherwise.
     *
     */
    fun isSilentPush(pushPayload: Map<String, String>): Boolean {
        // Exact, case-sensitive match on "gcm_notificationType". A missing key gives false. Unlike
        // isFromMoEngagePlatform, nothing here catches errors.
        return pushPayload.containsKey("gcm_notificationType") && "gcm_silentNotification" == pushPayload["gcm_notificationType"]
    }

    /**
     * @suppress
     */
    companion object {
        private var instance: MoEPushHelper? = null

        /**
         * Returns the static instance of the [MoEPushHelper] class.
         *
         * @see MoEPushHelper
         */
        @JvmStatic
        fun getInstance(): MoEPushHelper {
            // The first check skips the lock once the instance exists. The second check, inside
            // the lock, makes sure two threads racing on the first call still end up sharing one
            // instance.
            return instance ?: synchronized(MoEPushHelper::class.java) {
                instance ?: MoEPushHelper().also {
                    instance = it
                }
            }
        }
    }

    /**
     * Registers a [PushMessageListener] for the default instance.
     *
     */
    fun registerMessageListener(pushMessageListener: PushMessageListener) {
        // Targets the default instance. An app using other app ids must call the overload that
        // takes one.
        val sdkInstance = SdkInstanceManager.getDefaultInstance()
        if (sdkInstance == null) {
            Logger.print {
                "$tag registerMessageListener() : Instance not initialised, cannot process further"
            }
            return
        }
        registerMessageListener(pushMessageListener, sdkInstance)
    }

    /**
     * Registers a [PushMessageListener] for the instance with the given app id.
     *
     * @param appId the Id of the app as provided from the MoEngage Dashboard.
     */
    fun registerMessageListener(pushMessageListener: PushMessageListener, appId: String) {
        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId)
        if (sdkInstance == null) {
            Logger.print {
                "$tag registerMessageListener() : Instance not initialised, cannot process further"
            }
            return
        }
        registerMessageListener(pushMessageListener, sdkInstance)
    }

    private fun registerMessageListener(
        pushMessageListener: PushMessageListener,
        sdkInstance: SdkInstance
    ) {
        // One listener is kept per instance, so registering again replaces the earlier listener
        // for that instance.
        PushBaseInstanceProvider.getCacheForInstance(sdkInstance).messageListener = pushMessageListener
    }

    /**
     * Reads the listener from the same per-instance cache that registerMessageListener writes to.
     */
    internal fun getMessageListenerForInstance(sdkInstance: SdkInstance): PushMessageListener {
        return PushBaseInstanceProvider.getCacheForInstance(sdkInstance).messageListener
    }

    /**
     * This method will help in creating the required push base channels required for
     * Push Notifications to Android.
     *
     * @param context the Context of the current component.
     */
    fun setUpNotificationChannels(context: Context) {
        PushHelper.getInstance().setUpNotificationChannels(context)
    }

    fun pushPermissionResponse(context: Context, isGranted: Boolean) {
        try {
            // The runtime notification permission exists only from Android 13 (TIRAMISU), so a
            // response on older versions is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Logger.print { "$tag onPushPermissionGranted() : Below Android 13, ignoring" }
                return
            }
            when (isGranted) {
                true -> context.onPermissionGranted()
                false -> context.onPermissionDenied()
            }
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$tag pushPermissionResponse() : " }
        }
    }

    fun requestPushPermission(context: Context) {
        PushHelper.getInstance().requestPushPermission(context, true)
    }

    fun addPermissionResponseListener(listener: NotificationPermissionResultListener) {
        // Permission listeners are held module-wide, not per instance, so every registered
        // listener hears each result.
        PushBaseModuleCache.permissionListeners.add(listener)
    }

    fun removePermissionResponseListener(listener: NotificationPermissionResultListener) {
        // A listener stays registered until removed here.
        PushBaseModuleCache.permissionListeners.remove(listener)
    }

    /**
     * Navigate to the notification settings page to change push opt in status.
     */
    fun navigateToSettings(context: Context) {
        PushHelper.getInstance().navigateToNotificationSettings(context)
    }

    /**
     * This method logs the click action performed by user by clicking on the push notification received.
     * <p>
     * Call this method when user performs an action on the Push notification received.
     *
     * @param payload A bundle object as received in `Activity` using on which the action was performed.
     */
    fun logNotificationClick(context: Context, payload: Bundle) {
        // Bundle form of the click logging. It needs no Intent, only the extras, to find the
        // instance.
        val sdkInstance = PushHelper.getInstance().getSdkInstanceForPayload(payload) ?: run {
            Logger.print {
                "$tag logNotificationClick() : Instance not initialised, cannot process further"
            }
            return
        }
        PushHelper.getInstance().logNotificationClick(context, sdkInstance, payload)
    }

    /**
     * Updates the push permission request count.
     */
    fun updatePushPermissionRequestCount(context: Context, count: Int) {
        PushHelper.getInstance().updatePushPermissionRequestCount(context, count)
    }
}
