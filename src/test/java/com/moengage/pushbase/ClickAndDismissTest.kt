/*
 * Checks, under Robolectric, what follows once a notification is shown: taps and action buttons
 * handled through PushTracker, a listener taking over the click, logNotificationClick with known
 * and unknown instances, swipes run through MoEPushWorker and the auto-dismiss broadcast. Each
 * test opens the intent saved in the notification's PendingIntent as a real activity or service.
 * It then checks the started activities, the active notifications, the recorded events and the
 * inbox table.
 */
package com.moengage.pushbase

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Looper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.FileManager
import com.moengage.pushbase.activities.PushTracker
import com.moengage.pushbase.internal.MoEPushReceiver
import com.moengage.pushbase.internal.MoEPushWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClickAndDismissTest {
    private val application = shadowOf(context)

    /**
     * Only create() is run, and the tests read the click's effects right after it.
     */
    private fun open(pendingIntent: PendingIntent): PushTracker =
        Robolectric.buildActivity(PushTracker::class.java, shadowOf(pendingIntent).savedIntent).create().get()

    /**
     * Reads the inbox straight from the instance's database file, named as in LocalRepositoryImpl,
     * so the check does not go through the repository. It is false when no row exists.
     */
    private fun isClickedInInbox(sdkInstance: SdkInstance, campaignId: String): Boolean {
        val path = context.getDatabasePath("pushbase_${sdkInstance.instanceMeta.instanceId}.db").path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            database.rawQuery("SELECT clicked FROM inbox WHERE campaign_id = ?", arrayOf(campaignId)).use {
                return it.moveToFirst() && it.getInt(0) == 1
            }
        }
    }

    @Test
    fun tapOpensTheLauncherActivityWithThePayloadAndRecordsTheClick() {
        // A launcher activity is registered so that getLaunchIntentForPackage finds one; without
        // it, RedirectionHandler only logs and starts nothing.
        val launcher = ComponentName(context, "com.example.LauncherActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        val sdkInstance = newInstance()
        sdkInstance.show("c1")
        val tracker = open(notificationManager.activeNotifications.single().notification.contentIntent)
        sdkInstance.drain()

        // The launch intent must carry the payload as extras, the click must be counted once and
        // marked in the inbox, and the notification must be removed by default.
        val started = application.nextStartedActivity
        assertEquals(launcher, started.component)
        assertEquals("c1", started.getStringExtra("gcm_campaign_id"))
        assertEquals(1, sdkInstance.eventCount("NOTIFICATION_CLICKED"))
        assertTrue(isClickedInInbox(sdkInstance, "c1"))
        assertEquals(0, notificationManager.activeNotifications.size)
        assertTrue(tracker.isFinishing)
    }

    @Test
    fun listenerThatHandlesTheClickStopsTheRedirection() {
        val sdkInstance = newInstance()
        var clicked: String? = null
        MoEPushHelper.getInstance().registerMessageListener(object : RecordingListener() {
            override fun onNotificationClick(activity: Activity, payload: Bundle): Boolean {
                clicked = payload.getString("gcm_campaign_id")
                return true
            }
        }, sdkInstance.instanceMeta.instanceId)
        // dismissOnClick is off, so the notification stays posted whatever the click does.
        // Returning true from onNotificationClick must stop RedirectionHandler from starting any
        // activity.
        sdkInstance.show("c1", "moeFeatures" to """{"dismissOnClick":false}""")
        open(notificationManager.activeNotifications.single().notification.contentIntent)
        assertEquals("c1", clicked)
        assertNull(application.nextStartedActivity)
        assertEquals(1, notificationManager.activeNotifications.size)
    }

    @Test
    fun actionButtonsOpenTheirAddressOrDismissTheirNotification() {
        // multipleNotifications keeps c2 and c3 posted side by side, so removing c2 by its tag can
        // be seen.
        val sdkInstance = newInstance(multipleNotifications = true)
        sdkInstance.show(
            "c1", "gcm_actions" to """[{"action_id":"a1","action_title":"Offer","name":"navigate","value":"https://shop.test/offer?x=1"}]"""
        )
        open(notificationManager.activeNotifications.single().notification.actions[0].actionIntent)
        val view = application.nextStartedActivity
        // The navigate value keeps its own query x=1, and addPayloadToUri adds the payload, so
        // gcm_campaign_id=c1 appears as well. The click event carries the button's action_id.
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("shop.test", view.data!!.host)
        assertEquals("1", view.data!!.getQueryParameter("x"))
        assertEquals("c1", view.data!!.getQueryParameter("gcm_campaign_id"))
        assertEquals("a1", sdkInstance.serverRecord.events.last().attributes["gcm_action_id"])

        sdkInstance.show("c2", "moeFeatures" to """{"dismissOnClick":false}""")
        sdkInstance.show(
            "c3", "moeFeatures" to """{"dismissOnClick":false}""",
            "gcm_actions" to """[{"action_id":"a2","action_title":"Close c2","name":"dismiss","value":"c2"}]"""
        )
        // The dismiss button's value c2 is the tag passed to removeNotificationFromDrawer. c1 was
        // already removed after its earlier click, and c3 stays because dismissOnClick is off.
        open(notificationManager.activeNotifications.single { it.tag == "c3" }.notification.actions[0].actionIntent)
        assertEquals(listOf("c3"), notificationManager.activeNotifications.map { it.tag })
    }

    @Test
    fun logNotificationClickRecordsOnlyAPayloadOfAKnownInstance() {
        val sdkInstance = newInstance()
        val payload = Bundle().apply {
            putString("moe_app_id", sdkInstance.instanceMeta.instanceId)
            putString("gcm_campaign_id", "c1")
        }
        // An Intent with no extras and a payload whose moe_app_id names no instance record
        // nothing. The same payload given as Intent extras and then as a Bundle records one click
        // each, 2 in all.
        MoEPushHelper.getInstance().logNotificationClick(context, Intent())
        MoEPushHelper.getInstance().logNotificationClick(context, Bundle(payload).apply { putString("moe_app_id", "UNKNOWN") })
        assertEquals(0, sdkInstance.eventCount("NOTIFICATION_CLICKED"))
        MoEPushHelper.getInstance().logNotificationClick(context, Intent().putExtras(payload))
        MoEPushHelper.getInstance().logNotificationClick(context, payload)
        assertEquals(2, sdkInstance.eventCount("NOTIFICATION_CLICKED"))
    }

    @Test
    fun swipeTellsTheListenerAndDeletesTheCampaignImages() {
        val sdkInstance = newInstance()
        val listener = RecordingListener()
        MoEPushHelper.getInstance().registerMessageListener(listener, sdkInstance.instanceMeta.instanceId)
        sdkInstance.show("c1")
        val fileManager = FileManager(context, sdkInstance)
        fileManager.saveFile("c1", "image.png", "png".byteInputStream())

        // Swiping fires the deleteIntent, run here as a MoEPushWorker start. The listener must
        // have heard received, posted and cleared in that order, and the campaign's saved image
        // directory must be gone.
        val deleteIntent = shadowOf(notificationManager.activeNotifications.single().notification.deleteIntent).savedIntent
        Robolectric.buildService(MoEPushWorker::class.java, deleteIntent).create().startCommand(0, 1)
        sdkInstance.drain()
        assertEquals(listOf("received", "posted", "cleared"), listener.calls)
        assertFalse(fileManager.doesDirectoryExists("c1"))
    }

    @Test
    fun autoDismissBroadcastRemovesTheNotification() {
        val sdkInstance = newInstance()
        sdkInstance.show("c-1")
        // The broadcast carries only the campaign id, which must be enough to remove the
        // notification posted for c-1.
        context.sendBroadcast(
            Intent(context, MoEPushReceiver::class.java).setAction("MOE_ACTION_NOTIFICATION_AUTO_DISMISS")
                .putExtra("gcm_campaign_id", "c-1")
        )
        // The broadcast is delivered on the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notificationManager.activeNotifications.size)
    }
}
