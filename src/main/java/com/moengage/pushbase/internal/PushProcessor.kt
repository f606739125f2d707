package com.moengage.pushbase.internal

import android.content.Context
import android.os.Bundle
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.TrackedEvent
import com.moengage.core.internal.utils.currentMillis
import com.moengage.pushbase.internal.repository.PUSH_DATA_SYNC_KEY
import com.moengage.pushbase.internal.repository.PUSH_LOG_STATUS_KEY
import com.moengage.pushbase.model.NotificationPayload

private const val TAG = "PushBase_9.0.1_PushProcessor"

internal class PushProcessor(private val sdkInstance: SdkInstance) {

    fun logNotificationImpression(context: Context, payload: Map<String, String>) {
        logNotificationImpression(context, sdkInstance, convertMapToBundle(payload))
    }

    /**
     * A payload whose PUSH_DATA_SYNC_KEY is "true" asks for the instance's data to be sent now.
     */
    fun serverSyncIfRequired(context: Context, payload: Bundle) {
        if (payload.getString(PUSH_DATA_SYNC_KEY).toBoolean()) {
            sdkInstance.logger.log { "$TAG serverSyncIfRequired() : Syncing data." }
            sdkInstance.serverRecord.dataSyncs.add(currentMillis())
        }
    }

    /**
     * A payload with PUSH_LOG_STATUS_KEY turns the instance's logs on ("true") or off.
     */
    fun enableLogsIfRequired(context: Context, payload: NotificationPayload) {
        val logStatus = payload.payload.getString(PUSH_LOG_STATUS_KEY) ?: return
        PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance).storeLogStatus(logStatus.toBoolean())
    }
}

/**
 * Tracks that the push reached the device, once for each call.
 */
internal fun logNotificationImpression(context: Context, sdkInstance: SdkInstance, payload: Bundle) {
    trackPushEvent(sdkInstance, "NOTIFICATION_RECEIVED", payload)
}

/**
 * Tracks that a rich template of the push was shown.
 */
internal fun logNotificationShown(context: Context, sdkInstance: SdkInstance, payload: NotificationPayload) {
    trackPushEvent(sdkInstance, "NOTIFICATION_SHOWN", payload.payload)
}

internal fun trackPushEvent(sdkInstance: SdkInstance, eventName: String, payload: Bundle) {
    val attributes = mutableMapOf<String, Any>("gcm_campaign_id" to payload.getString("gcm_campaign_id", ""))
    payload.getString("moe_action_id")?.let { attributes["gcm_action_id"] = it }
    sdkInstance.logger.log { "$TAG trackPushEvent() : $eventName $attributes" }
    sdkInstance.serverRecord.events.add(TrackedEvent(eventName, attributes))
}
