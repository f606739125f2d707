/*
 * Sends payloads through MoEPushHelper.handlePushPayload via the show helper, then checks the
 * results in three places: the shadow NotificationManager, the events recorded for the instance,
 * and the push repository. Each test builds its instances with newInstance, so listeners and
 * stored campaigns are per instance. Within one test, all instances post into the same drawer.
 * Images are real temp files passed as file URIs, so any image fetch reads local disk.
 */
package com.moengage.pushbase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.pushbase.internal.PushBaseInstanceProvider
import com.moengage.pushbase.model.NotificationPayload
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ShowPushTest {

    /**
     * Writes an 8x4 RGB image in the given ImageIO format and returns its file: URI.
     */
    private fun image(format: String): String {
        val file = File.createTempFile("push", ".$format")
        ImageIO.write(BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), format, file)
        return file.toURI().toString()
    }

    /**
     * Fails unless exactly one active notification carries this tag.
     */
    private fun shown(tag: String): Notification = notificationManager.activeNotifications.single { it.tag == tag }.notification

    @Test
    fun validPushIsPostedWithItsPartsAndReportedOnce() {
        // The color is passed as a resource id, and the later assertion resolves it with getColor.
        val sdkInstance = newInstance(color = android.R.color.holo_red_dark)
        val listener = RecordingListener()
        MoEPushHelper.getInstance().registerMessageListener(listener, sdkInstance.instanceMeta.instanceId)
        // The payload carries a large icon, a channel id that was never created, a big picture and
        // two actions, the second of which has no name.
        sdkInstance.show(
            "c-1",
            "gcm_summary" to "Summary",
            "moeFeatures" to """{"largeIcon":"${image("png")}"}""",
            "gcm_channel_id" to "missing",
            "gcm_image_url" to image("png"),
            "gcm_actions" to """[{"action_id":"a1","action_title":"Open","name":"navigate","value":"app://x"},
                {"action_id":"a2","action_title":"No action"}]"""
        )
        val active = notificationManager.activeNotifications.single()
        // The test pins the post id to 17987 and tells campaigns apart by tag.
        assertEquals(17987, active.id)
        val notification = active.notification
        // The tag is the campaign id without its hyphen: "c-1" is posted under "c1".
        assertEquals("c1", active.tag)
        assertEquals("Title c-1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Message c-1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Summary", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        // The unknown channel "missing" falls back to moe_default_channel, which the following
        // assertion shows now exists.
        assertEquals("moe_default_channel", notification.channelId)
        assertEquals(context.getColor(android.R.color.holo_red_dark), notification.color)
        assertNotNull(notification.getLargeIcon())
        assertNotNull(notificationManager.getNotificationChannel("moe_default_channel"))
        // Only actions with a name become buttons, so a2 is dropped.
        assertEquals(listOf("Open"), notification.actions.map { it.title.toString() })
        // An image URL makes the platform BigPictureStyle the template.
        assertEquals(Notification.BigPictureStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(1, sdkInstance.eventCount("NOTIFICATION_RECEIVED"))
        assertEquals(listOf("received", "posted"), listener.calls)
        val repository = PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        // updateNotificationClick returns 1 only for a stored row, which proves c-1 was saved
        // under its raw, hyphenated id.
        assertEquals(1, repository.updateNotificationClick(Bundle().apply { putString("gcm_campaign_id", "c-1") }))

        // A channel the app created beforehand is used as given.
        notificationManager.createNotificationChannel(NotificationChannel("promo", "Promo", NotificationManager.IMPORTANCE_LOW))
        sdkInstance.show("c2", "gcm_channel_id" to "promo")
        assertEquals("promo", shown("c2").channelId)
        // Without an image, the compat BigTextStyle is used, and it is recorded under the compat
        // template extra rather than EXTRA_TEMPLATE.
        assertEquals(NotificationCompat.BigTextStyle::class.java.name,
            NotificationCompat.getExtras(shown("c2"))!!.getString("androidx.core.app.extra.COMPAT_TEMPLATE"))
    }

    @Test
    fun drawerKeepsOneCampaignUnlessMultipleAreAllowed() {
        val sdkInstance = newInstance()
        sdkInstance.show("c1")
        // The same campaign shown twice still gives one post and one received event.
        sdkInstance.show("c1")
        assertEquals(1, notificationManager.activeNotifications.size)
        assertEquals(1, sdkInstance.eventCount("NOTIFICATION_RECEIVED"))
        // With multiple notifications off, a new campaign replaces the one in the drawer.
        sdkInstance.show("c2")
        assertEquals(listOf("c2"), notificationManager.activeNotifications.map { it.tag })
        // showMultipleNotification in the payload lets c3 stay beside c2 even though the instance
        // setting is off.
        sdkInstance.show("c3", "moeFeatures" to """{"showMultipleNotification":true}""")
        assertEquals(setOf("c2", "c3"), notificationManager.activeNotifications.map { it.tag }.toSet())

        val multiple = newInstance(multipleNotifications = true)
        multiple.show("m1")
        multiple.show("m2")
        // The count is four: c2 and c3 from the first instance, plus m1 and m2 from the instance
        // that allows multiple notifications.
        assertEquals(4, notificationManager.activeNotifications.size)
    }

    @Test
    fun pushesThatMustNotBeShownPostNothing() {
        val sdkInstance = newInstance()
        // Every payload from here up to the veto must be dropped. The causes are a silent type, a
        // _DEBUG app id, an empty title, an unknown app id, a missing push_from, a remotely
        // disabled app and a listener veto.
        sdkInstance.show("silent", "gcm_notificationType" to "gcm_silentNotification")
        sdkInstance.show("debug", "moe_app_id" to sdkInstance.instanceMeta.instanceId + "_DEBUG")
        sdkInstance.show("noTitle", "gcm_title" to "")
        sdkInstance.show("unknownApp", "moe_app_id" to "UNKNOWN")
        // Without push_from, the payload is not recognised as a platform push at all.
        MoEPushHelper.getInstance().handlePushPayload(context, sdkInstance.payload("other") - "push_from")
        sdkInstance.remoteConfig.isAppEnabled = false
        sdkInstance.show("disabled")
        // Re-enabled so that the next push is blocked only by the listener veto.
        sdkInstance.remoteConfig.isAppEnabled = true
        MoEPushHelper.getInstance().registerMessageListener(object : RecordingListener() {
            override fun isNotificationRequired(context: Context, payload: Bundle) = false
        }, sdkInstance.instanceMeta.instanceId)
        sdkInstance.show("vetoed")
        assertEquals(0, notificationManager.activeNotifications.size)
        // No received event for any of these payloads, so each one is rejected before the
        // impression is logged.
        assertEquals(0, sdkInstance.eventCount("NOTIFICATION_RECEIVED"))

        // Unlike newInstance, no PushConfig with a small icon is passed here, and such an instance
        // posts nothing.
        val noIcon = SdkInstanceManager.initialise(context, "NO_ICON_APP")
        noIcon.show("c1")
        assertEquals(0, notificationManager.activeNotifications.size)
    }

    @Test
    fun inboxOnlyCampaignIsStoredAndNotShown() {
        val sdkInstance = newInstance()
        // pushToInbox stores the campaign and logs the impression, but posts nothing.
        sdkInstance.show("c1", "moeFeatures" to """{"pushToInbox":true}""")
        assertEquals(0, notificationManager.activeNotifications.size)
        assertEquals(1, sdkInstance.eventCount("NOTIFICATION_RECEIVED"))
        val repository = PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        assertEquals(1, repository.updateNotificationClick(Bundle().apply { putString("gcm_campaign_id", "c1") }))

        // ignoreInbox skips storage, so the click update finds no row and returns 0.
        sdkInstance.show("c2", "moeFeatures" to """{"ignoreInbox":true}""")
        assertEquals(0, repository.updateNotificationClick(Bundle().apply { putString("gcm_campaign_id", "c2") }))
    }

    @Test
    fun animatedImageIsSavedUnderTheCampaignAndSharedThroughTheFileProvider() {
        val sdkInstance = newInstance()
        // When both an animated and a still URL are given, the GIF is the one saved to disk.
        sdkInstance.show("c1", "gcm_animated_image_url" to image("gif"), "gcm_image_url" to image("png"))
        // Files are kept under files/pushbase/<instance id>/<campaign id>, as FileManager lays
        // them out.
        val folder = File(context.filesDir, "pushbase/${sdkInstance.instanceMeta.instanceId}/c1")
        assertTrue(folder.listFiles()!!.single().name.endsWith(".gif"))
        val icon = shown("c1").extras.getParcelable(Notification.EXTRA_PICTURE_ICON, android.graphics.drawable.Icon::class.java)
        // The picture is passed as a content URI from the FileProvider whose authority is the
        // package name followed by .pushbase.fileprovider.
        assertTrue(icon.toString().contains("content://com.moengage.pushbase.pushbase.fileprovider/pushbase_images/"))
    }

    @Test
    fun richPayloadWithoutTheRichModuleIsReportedAndShownPlain() {
        val sdkInstance = newInstance()
        // richPush without the rich module logs the missing-module error, and the push is shown
        // plain with the HTML title rendered as the text "Bold".
        sdkInstance.show("c1", "moeFeatures" to """{"richPush":true}""", "gcm_title" to "<b>Bold</b>")
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("Rich Notification module is missing") })
        assertEquals("Bold", shown("c1").extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun groupKeyPostsTheNotificationInItsGroupUnderASummary() {
        val sdkInstance = newInstance()
        // gKey places the notification in that group and also posts a summary whose tag is the
        // group key.
        sdkInstance.show("c1", "moeFeatures" to """{"gKey":"offers"}""")
        assertEquals("offers", shown("c1").group)
        assertTrue(shown("offers").flags and Notification.FLAG_GROUP_SUMMARY != 0)
    }

    @Test
    fun notificationIdNamesTheTagAndAnOlderOneIsNotShown() {
        val sdkInstance = newInstance(multipleNotifications = true)
        // nId replaces the campaign id as the tag. c2, sent at 1000, is older than c1 at 2000, so
        // it is not shown. c3, at 3000, is newer and replaces c1 under the same tag.
        sdkInstance.show("c1", "moeFeatures" to """{"nId":"n-1"}""", "sent_epoch_time" to "2000")
        sdkInstance.show("c2", "moeFeatures" to """{"nId":"n-1"}""", "sent_epoch_time" to "1000")
        assertEquals("Title c1", shown("n-1").extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        sdkInstance.show("c3", "moeFeatures" to """{"nId":"n-1"}""", "sent_epoch_time" to "3000")
        assertEquals("Title c3", shown("n-1").extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun autoDismissAndServerDrivenConfigAreApplied() {
        val sdkInstance = newInstance()
        // autoDismiss is an epoch time in seconds. Sixty seconds ahead gives a timeout of at most
        // 60,000 ms, and the lower bound of 50,000 allows for time spent before posting.
        val dismissAt = System.currentTimeMillis() / 1000 + 60
        // moe_sync triggers exactly one data sync, and moe_enable_logs ends up as log_status in
        // the instance's preferences.
        sdkInstance.show("c1", "moeFeatures" to """{"autoDismiss":$dismissAt}""", "moe_sync" to "true", "moe_enable_logs" to "true")
        assertTrue(shown("c1").timeoutAfter in 50_000..60_000)
        assertEquals(1, sdkInstance.serverRecord.dataSyncs.size)
        val preferences = context.getSharedPreferences("pushbase_${sdkInstance.instanceMeta.instanceId}", Context.MODE_PRIVATE)
        assertTrue(preferences.getBoolean("log_status", false))
    }

    @Test
    fun listenerHooksShapeTheNotification() {
        val sdkInstance = newInstance()
        val calls = mutableListOf<String>()
        MoEPushHelper.getInstance().registerMessageListener(object : RecordingListener() {
            // A builder returned here replaces the module's own. customizeNotificationBuilder
            // still runs on it, and customizeNotification runs after the build.
            override fun onCreateNotification(context: Context, notificationPayload: NotificationPayload) =
                NotificationCompat.Builder(context, "moe_default_channel").setContentTitle("Own")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)

            override fun customizeNotificationBuilder(builder: NotificationCompat.Builder, context: Context, message: NotificationPayload) {
                calls += "builder ${message.campaignId}"
                builder.setContentText("Customised")
            }

            override fun customizeNotification(notification: Notification, context: Context, payload: Bundle) {
                calls += "notification"
            }
        }, sdkInstance.instanceMeta.instanceId)
        sdkInstance.show("c1", "gcm_image_url" to image("png"))
        val notification = shown("c1")
        assertEquals("Own", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Customised", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // No style is applied to the app's builder even though the payload carries an image.
        assertFalse(notification.extras.containsKey(Notification.EXTRA_TEMPLATE))
        assertEquals(listOf("builder c1", "notification"), calls)
    }

    @Test
    fun ownBuilderWhoseCustomisingThrowsLeavesTheNextPushStyled() {
        val sdkInstance = newInstance()
        MoEPushHelper.getInstance().registerMessageListener(object : RecordingListener() {
            // Only campaign "own" gets the app's builder, and customizing it throws through check.
            override fun onCreateNotification(context: Context, notificationPayload: NotificationPayload) =
                if (notificationPayload.campaignId == "own") NotificationCompat.Builder(context, "moe_default_channel") else null

            override fun customizeNotificationBuilder(builder: NotificationCompat.Builder, context: Context, message: NotificationPayload) {
                check(message.campaignId != "own")
            }
        }, sdkInstance.instanceMeta.instanceId)
        sdkInstance.show("own")
        // c2 still gets BigPictureStyle, so the failure on the previous push does not stop styling
        // of the next one.
        sdkInstance.show("c2", "gcm_image_url" to image("png"))
        assertEquals(Notification.BigPictureStyle::class.java.name, shown("c2").extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun logNotificationReceivedRecordsOneImpressionForAKnownInstance() {
        val sdkInstance = newInstance()
        val appId = sdkInstance.instanceMeta.instanceId
        // Of these four calls, only the first two count: the instance's own payload, and a bare
        // map given an explicit known app id. An explicit unknown id, or a payload naming an
        // unknown app, records nothing.
        MoEPushHelper.getInstance().logNotificationReceived(context, sdkInstance.payload("c1"))
        MoEPushHelper.getInstance().logNotificationReceived(context, mapOf("gcm_campaign_id" to "c2"), appId)
        MoEPushHelper.getInstance().logNotificationReceived(context, sdkInstance.payload("c3"), "UNKNOWN")
        MoEPushHelper.getInstance().logNotificationReceived(context, sdkInstance.payload("c4", "moe_app_id" to "UNKNOWN"))
        // Lets queued work finish before the server record is read.
        sdkInstance.drain()
        assertEquals(listOf("c1", "c2"), sdkInstance.serverRecord.events.map { it.attributes["gcm_campaign_id"] })
    }

    @Test
    fun listenerWithoutAppIdGoesToTheDefaultInstance() {
        newInstance()
        val listener = RecordingListener()
        // Without an app id, the listener is bound to the default instance.
        MoEPushHelper.getInstance().registerMessageListener(listener)
        assertSame(listener, MoEPushHelper.getInstance().getMessageListenerForInstance(SdkInstanceManager.getDefaultInstance()!!))
    }
}
