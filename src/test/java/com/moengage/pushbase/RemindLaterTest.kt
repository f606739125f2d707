/*
 * Tests the remind-later notification action end to end under Robolectric. A push is shown through
 * the TestSupport helpers, and the intent behind its first action is replayed into
 * PushClickDialogTracker. The alarm left in the shadow AlarmManager is then inspected and fired by
 * hand. Each test reads the shadow NotificationManager and AlarmManager, so each one starts from
 * its own newInstance.
 */
package com.moengage.pushbase

import android.app.AlarmManager
import android.app.Notification
import android.app.TimePickerDialog
import android.content.Context
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.moengage.pushbase.activities.PushClickDialogTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemindLaterTest {
    /**
     * A getter rather than a stored value, so each read sees the alarms scheduled up to that
     * moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    private fun tapRemindLater(): PushClickDialogTracker {
        // single() fails the test unless exactly one notification is active, and actions[0] is the
        // first entry of gcm_actions.
        val action = notificationManager.activeNotifications.single().notification.actions[0]
        // The shadow returns the Intent wrapped in the PendingIntent, so the tracker activity
        // starts with the same extras a tap would deliver.
        return Robolectric.buildActivity(PushClickDialogTracker::class.java, shadowOf(action.actionIntent).savedIntent)
            .create().get()
    }

    @Test
    fun remindLaterShowsTheNotificationAgainSilentlyAtTheActionsTime() {
        val sdkInstance = newInstance()
        val listener = RecordingListener()
        MoEPushHelper.getInstance().registerMessageListener(listener, sdkInstance.instanceMeta.instanceId)
        sdkInstance.show("c1", "gcm_actions" to """[{"action_id":"a1","action_title":"Later","name":"remindLater","value":30}]""")
        // Saved so the re-shown notification can be checked to keep the original timestamp.
        val firstWhen = notificationManager.activeNotifications.single().notification.`when`

        val before = System.currentTimeMillis()
        assertTrue(tapRemindLater().isFinishing)
        assertEquals(0, notificationManager.activeNotifications.size)
        val alarm = alarms.single()
        // A value of 30 is read as minutes, so the trigger must fall 1,800,000 to 1,860,000 ms
        // after before. The extra minute absorbs the time spent before scheduling.
        assertTrue(alarm.triggerAtTime - before in 30 * 60_000L..31 * 60_000L)

        // Fires the alarm by hand. idle() then runs what it posted to the main thread, and drain()
        // lets the instance's queued work finish.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        sdkInstance.drain()
        val shown = notificationManager.activeNotifications.single()
        assertEquals("c1", shown.tag)
        assertEquals(firstWhen, shown.notification.`when`)
        // GROUP_ALERT_SUMMARY is the setting the test name reads as showing the notification again
        // silently.
        assertEquals(NotificationCompat.GROUP_ALERT_SUMMARY, NotificationCompat.getGroupAlertBehavior(shown.notification))
        assertEquals("Title c1", shown.notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Still one received event and one received/posted pair, so re-showing is not counted as a
        // new delivery.
        assertEquals(1, sdkInstance.eventCount("NOTIFICATION_RECEIVED"))
        assertEquals(listOf("received", "posted"), listener.calls)
    }

    @Test
    fun remindLaterWithoutATimeAsksTheUserAndCancellingSchedulesNothing() {
        val sdkInstance = newInstance()
        // The action has no value, so tapping asks for a time with a TimePickerDialog instead of
        // scheduling.
        sdkInstance.show("c1", "gcm_actions" to """[{"action_id":"a1","action_title":"Later","name":"remindLater"}]""")
        val tracker = tapRemindLater()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Cancelling the picker must finish the tracker and leave the AlarmManager empty.
        dialog.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tracker.isFinishing)
        assertEquals(0, alarms.size)
    }
}
