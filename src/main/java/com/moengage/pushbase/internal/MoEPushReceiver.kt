package com.moengage.pushbase.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the module's alarms: a reminder that shows a push again, and the auto-dismiss of a
 * notification below Android O.
 */
class MoEPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        when (intent.action) {
            "MOE_ACTION_SHOW_NOTIFICATION" -> {
                val sdkInstance = PushHelper.getInstance().getSdkInstanceForPayload(extras) ?: return
                val pendingResult = goAsync()
                // shown off the main thread, as images may be downloaded
                sdkInstance.taskHandler.submitRunnable {
                    try {
                        PushHelper.getInstance().handlePushPayload(context, extras)
                    } finally {
                        pendingResult?.finish()
                    }
                }
            }
            "MOE_ACTION_NOTIFICATION_AUTO_DISMISS" -> removeNotificationFromDrawer(
                context, 17987, getNotificationTagFromCampaignId(extras.getString("gcm_campaign_id", ""))
            )
        }
    }
}
