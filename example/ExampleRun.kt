/*
 * Runs ExampleApp end to end under Robolectric. After onCreate it sends two data maps that differ
 * only in campaign. It then drains the main looper and prints the tag, channel, title and text of
 * every active notification.
 */
package com.example.pushapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs ExampleApp under Robolectric: starts it, hands it two pushes and prints what was posted.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        ExampleApp.onCreate(application)
        for (campaign in listOf("welcome", "offer")) {
            // Each map carries a campaign id, a title and a message, the three fields
            // Evaluator.isValidPayload requires.
            ExampleApp.onMessageReceived(application, mapOf(
                "push_from" to "moengage",
                "moe_app_id" to ExampleApp.APP_ID,
                "gcm_campaign_id" to campaign,
                "gcm_title" to "Hello from $campaign",
                "gcm_message" to "Tap to open the app",
                "moeFeatures" to """{"showMultipleNotification":true}"""
            ))
        }
        // Runs work still queued on the main looper, so it happens before the notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // postNotification gives every notification the same id, 17987, so only the tag tells the
        // two posts apart.
        for (posted in notificationManager.activeNotifications) {
            val extras = posted.notification.extras
            println("posted: tag=${posted.tag} channel=${posted.notification.channelId} " +
                "title=${extras.getCharSequence(Notification.EXTRA_TITLE)} text=${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }
}
