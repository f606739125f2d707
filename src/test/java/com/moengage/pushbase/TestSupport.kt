/*
 * Helpers shared by the push tests. Each test creates a uniquely named SDK instance and builds a
 * platform payload for it. The payload is fed to MoEPushHelper, and assertions run only after
 * background and main-thread work has settled, so they can read the shadow NotificationManager and
 * the instance's server record.
 */
package com.moengage.pushbase

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.model.NotificationMetaConfig
import com.moengage.core.internal.model.PushConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.push.PushMessageListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A process-wide counter, so each newInstance call gets a new app id: APP1, APP2 and so on.
 */
private val appIds = AtomicInteger()

val context: Application get() = RuntimeEnvironment.getApplication()

val notificationManager: NotificationManager
    get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

/** A fresh instance per test: the module keeps its per-instance state for the whole process. */
fun newInstance(multipleNotifications: Boolean = false, color: Int = -1): SdkInstance = SdkInstanceManager.initialise(
    context,
    "APP${appIds.incrementAndGet()}",
    PushConfig(NotificationMetaConfig(smallIcon = android.R.drawable.ic_dialog_info, notificationColor = color,
        isMultipleNotificationInDrawerEnabled = multipleNotifications))
)

/** Waits for the instance's background tasks, then runs what they posted to the main thread. */
fun SdkInstance.drain() {
    // Two rounds, so that background tasks queued by main-thread work in the first round are
    // waited for in the second.
    repeat(2) {
        val latch = CountDownLatch(1)
        taskHandler.submitRunnable { latch.countDown() }
        // await gives up after 10 seconds without failing the test.
        latch.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Extra pairs override the defaults, because map plus pairs keeps the later value for an equal
 * key. For example, "gcm_title" to "" replaces "Title c1".
 */
fun SdkInstance.payload(campaignId: String, vararg extra: Pair<String, String>): Map<String, String> = mapOf(
    "push_from" to "moengage",
    "moe_app_id" to instanceMeta.instanceId,
    "gcm_campaign_id" to campaignId,
    "gcm_title" to "Title $campaignId",
    "gcm_message" to "Message $campaignId",
    "sent_epoch_time" to "1000"
) + extra

fun SdkInstance.show(campaignId: String, vararg extra: Pair<String, String>) {
    MoEPushHelper.getInstance().handlePushPayload(context, payload(campaignId, *extra))
    drain()
}

fun SdkInstance.eventCount(name: String) = serverRecord.events.count { it.name == name }

/** Counts every callback by name. */
open class RecordingListener : PushMessageListener() {
    /**
     * Entries are appended in the order the callbacks arrive.
     */
    val calls = mutableListOf<String>()

    override fun onNotificationReceived(context: Context, payload: android.os.Bundle) {
        calls += "received"
    }

    override fun onPostNotificationReceived(context: Context, payload: android.os.Bundle) {
        calls += "posted"
    }

    override fun onNotificationCleared(context: Context, payload: android.os.Bundle) {
        calls += "cleared"
    }
}
