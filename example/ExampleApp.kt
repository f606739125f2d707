/*
 * Wires the push module into an app. onCreate must run first: it initialises an instance for
 * APP_ID with a small icon, creates the notification channels and registers a listener that prints
 * each received campaign id. After that, onMessageReceived passes on only the data maps the helper
 * accepts.
 */
package com.example.pushapp

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.NotificationMetaConfig
import com.moengage.core.internal.model.PushConfig
import com.moengage.pushbase.MoEPushHelper
import com.moengage.pushbase.push.PushMessageListener

/**
 * The host's part: what an app writes to show pushes through the module.
 */
object ExampleApp {
    /**
     * ExampleRun sends this as each push's moe_app_id, the key PushHelper uses to find the
     * instance.
     */
    const val APP_ID = "EXAMPLE_APP_ID"

    /** As Application.onCreate would. */
    fun onCreate(application: Application) {
        // The icon is required, because Evaluator.hasMetaDataForShowingPush rejects a config whose
        // smallIcon is -1.
        SdkInstanceManager.initialise(
            application, APP_ID, PushConfig(NotificationMetaConfig(smallIcon = android.R.drawable.ic_dialog_info))
        )
        MoEPushHelper.getInstance().setUpNotificationChannels(application)
        MoEPushHelper.getInstance().registerMessageListener(object : PushMessageListener() {
            override fun onNotificationReceived(context: Context, payload: Bundle) {
                println("app: received campaign ${payload.getString("gcm_campaign_id")}")
            }
        })
    }

    /** As FirebaseMessagingService.onMessageReceived would, with the message's data. */
    fun onMessageReceived(context: Context, data: Map<String, String>) {
        if (MoEPushHelper.getInstance().isFromMoEngagePlatform(data)) {
            MoEPushHelper.getInstance().handlePushPayload(context, data)
        }
    }
}
