/*
 * Reads the payload from the intent, finds its instance and its remindLater action, and removes
 * the shown notification. It then sets an alarm that delivers a copy of the payload to
 * MoEPushReceiver. A missing bundle, instance or action ends the activity at once. A numeric delay
 * is scheduled directly. Otherwise a 24-hour TimePickerDialog picks the time, and both choosing
 * and cancelling finish the activity.
 */
package com.moengage.pushbase.activities

import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.getPendingIntentBroadcast
import com.moengage.pushbase.internal.MoEPushReceiver
import com.moengage.pushbase.internal.PushHelper
import com.moengage.pushbase.internal.getActionsFromBundle
import com.moengage.pushbase.internal.getNotificationTagForCampaign
import com.moengage.pushbase.internal.removeNotificationFromDrawer
import com.moengage.pushbase.internal.repository.Parser
import java.util.Calendar

/**
 * Opened by a "remindLater" action button: removes the notification and shows it again later,
 * after the action's "value" in minutes or, without one, at a time the user picks today (tomorrow
 * if already past).
 */
class PushClickDialogTracker : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        val sdkInstance = extras?.let { PushHelper.getInstance().getSdkInstanceForPayload(it) }
        val actions = extras?.let { getActionsFromBundle(it) }
        // Actions are scanned in order and the first one named remindLater is used. Bad JSON in
        // moe_action gives an empty array, which leads to finish().
        val action = actions?.let { (0 until it.length()).map(it::getJSONObject) }
            ?.firstOrNull { it.optString("name") == "remindLater" }
        if (extras == null || sdkInstance == null || action == null) {
            finish()
            return
        }
        // 17987 is the id postNotification uses for every notification, so the tag alone selects
        // this campaign's notification.
        removeNotificationFromDrawer(
            this, 17987, getNotificationTagForCampaign(Parser(sdkInstance).parsePayload(extras))
        )
        // A missing or non-numeric value reads as -1 and falls through to the dialog, while 0
        // schedules at once. For example, 30 gives now + 30 * 60000 = now + 1,800,000 ms.
        val minutes = action.optLong("value", -1L)
        if (minutes >= 0) {
            scheduleReminder(sdkInstance, extras, currentMillis() + minutes * 60_000)
            finish()
            return
        }
        val now = Calendar.getInstance()
        TimePickerDialog(this, { _, hourOfDay, minute ->
            val time = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hourOfDay)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                // For example, picking 08:00 at 21:15 gives a time before now, so the reminder
                // moves to 08:00 tomorrow.
                if (before(now)) add(Calendar.DAY_OF_YEAR, 1)
            }
            scheduleReminder(sdkInstance, extras, time.timeInMillis)
            finish()
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).apply {
            setOnCancelListener { finish() }
        }.show()
    }

    /**
     * The same payload, marked as a re-notification, comes back to MoEPushReceiver at triggerTime.
     */
    private fun scheduleReminder(sdkInstance: SdkInstance, extras: Bundle, triggerTime: Long) {
        // This number is both the PendingIntent request code and the stored remind_later_alarm_id,
        // which cancelRemindLaterAlarm reads to cancel this alarm.
        val alarmId = CoreUtils.getUniqueNumber()
        val payload = Bundle(extras).apply {
            // Without moe_action_id, events tracked for the redelivered payload carry no
            // gcm_action_id, and moe_re_notify makes isReNotification true for it.
            remove("moe_action")
            remove("moe_action_id")
            putBoolean("moe_re_notify", true)
            putInt("remind_later_alarm_id", alarmId)
        }
        sdkInstance.logger.log { "PushClickDialogTracker scheduleReminder() : at $triggerTime" }
        val intent = Intent(this, MoEPushReceiver::class.java).setAction("MOE_ACTION_SHOW_NOTIFICATION").putExtras(payload)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, getPendingIntentBroadcast(this, alarmId, intent))
    }
}
