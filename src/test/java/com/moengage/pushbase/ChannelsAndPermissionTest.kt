/*
 * Checks, under Robolectric, how MoEPushHelper sets up the default channel, requests notification
 * permission, hands permission results to listeners and instance records, and opens the app's
 * notification settings. Each test starts an instance with newInstance and reads its results from
 * the notification manager, the repository or the instance's serverRecord.
 */
package com.moengage.pushbase

import android.Manifest
import android.app.Activity
import android.provider.Settings
import com.moengage.core.internal.notifier.Notifier
import com.moengage.pushbase.internal.PushBaseInstanceProvider
import com.moengage.pushbase.internal.observers.GlobalPushBaseStateObserver
import com.moengage.pushbase.listener.NotificationPermissionResultListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelsAndPermissionTest {
    private val helper = MoEPushHelper.getInstance()

    @Test
    fun defaultChannelIsSetUpAndComesBackWhenTheAppIsNextInTheForeground() {
        newInstance()
        // The global observer is removed first so that the observer count measures only the two
        // setup calls, which together must add exactly one. Deleting the channel and then starting
        // an activity checks that the channel is created again when the app comes to the
        // foreground.
        GlobalPushBaseStateObserver.removeGlobalStateObserver()
        val observers = Notifier.appStateObservers.size
        helper.setUpNotificationChannels(context)
        helper.setUpNotificationChannels(context)
        assertEquals(observers + 1, Notifier.appStateObservers.size)
        assertNotNull(notificationManager.getNotificationChannel("moe_default_channel"))

        notificationManager.deleteNotificationChannel("moe_default_channel")
        Robolectric.buildActivity(Activity::class.java).create().start()
        assertNotNull(notificationManager.getNotificationChannel("moe_default_channel"))
    }

    @Test
    fun permissionIsRequestedFromAnActivityOnlyWhileNotificationsAreOff() {
        val sdkInstance = newInstance()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val repository = PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        // With notifications on, a request from an activity asks for nothing. Once they are off, a
        // request from a plain context neither asks nor counts, while one from an activity asks
        // for POST_NOTIFICATIONS and counts 1. updatePushPermissionRequestCount then adds to the
        // stored count, so 1 + 2 gives 3.
        helper.requestPushPermission(activity)
        assertNull(shadowOf(activity).lastRequestedPermission)

        shadowOf(notificationManager).setNotificationsEnabled(false)
        helper.requestPushPermission(context)
        assertEquals(0, repository.getPushPermissionRequestCount())
        helper.requestPushPermission(activity)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(1, repository.getPushPermissionRequestCount())
        helper.updatePushPermissionRequestCount(context, 2)
        assertEquals(3, repository.getPushPermissionRequestCount())
    }

    @Test
    fun permissionResponseReachesAddedListenersAndIsRecorded() {
        val sdkInstance = newInstance()
        val heard = mutableListOf<Boolean>()
        val removedHeard = mutableListOf<Boolean>()
        val listener = NotificationPermissionResultListener { heard += it }
        val removed = NotificationPermissionResultListener { removedHeard += it }
        helper.addPermissionResponseListener(listener)
        helper.addPermissionResponseListener(removed)
        // removed is added and then taken away before any response, so it must hear nothing. Both
        // responses reach listener in order and are recorded as true and false. The granted
        // response also creates the default channel through onPermissionGranted.
        helper.removePermissionResponseListener(removed)

        helper.pushPermissionResponse(context, true)
        helper.pushPermissionResponse(context, false)
        // PushBaseModuleCache is a process-wide object, so the listener is removed to keep it out
        // of later tests.
        helper.removePermissionResponseListener(listener)
        assertEquals(listOf(true, false), heard)
        assertEquals(emptyList<Boolean>(), removedHeard)
        assertEquals(listOf(true, false), sdkInstance.serverRecord.permissionStates)
        assertNotNull(notificationManager.getNotificationChannel("moe_default_channel"))
    }

    @Test
    fun navigateToSettingsOpensTheAppsNotificationSettings() {
        // The settings intent must name the app's package, so the screen opens for this app.
        helper.navigateToSettings(context)
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(context.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun silentPushRecordsTheNotificationStateWhenItChanges() {
        val sdkInstance = newInstance()
        // With notifications off, the first silent push records false. The second finds the same
        // state, so checkNotificationPermissionState adds nothing, and neither push posts a
        // notification.
        shadowOf(notificationManager).setNotificationsEnabled(false)
        sdkInstance.show("s1", "gcm_notificationType" to "gcm_silentNotification")
        sdkInstance.show("s2", "gcm_notificationType" to "gcm_silentNotification")
        assertEquals(listOf(false), sdkInstance.serverRecord.permissionStates)
        assertEquals(0, notificationManager.activeNotifications.size)
    }
}
