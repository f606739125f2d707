/*
 * Helpers for the push module: building the intents a notification tap or snooze opens, posting
 * and cancelling notifications and alarms, flattening bundles into JSON or URI query parameters,
 * deriving notification tags from campaign ids, storing campaigns in the inbox, deleting cached
 * images, and checking animated image support. A notification tag comes from the payload's
 * notification id when one is set, or else from the campaign id with its non-alphanumeric
 * characters stripped. That tag is what postNotification, removeNotificationFromDrawer and the
 * dismiss action JSON work with. Image deletion runs on the instance's task handler, and token
 * listeners run on the main thread. Most helpers catch Throwable and log it, so failures end in a
 * default result or a skipped step rather than an exception.
 */
package com.moengage.pushbase.internal

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import com.moengage.core.LogLevel
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.FileManager
import com.moengage.core.internal.utils.JsonBuilder
import com.moengage.core.internal.utils.deviceManufacturer
import com.moengage.core.internal.utils.deviceSDKVersion
import com.moengage.core.internal.utils.getPendingIntentBroadcast
import com.moengage.pushbase.activities.PushClickDialogTracker
import com.moengage.pushbase.activities.PushTracker
import com.moengage.pushbase.internal.repository.Parser
import com.moengage.pushbase.internal.richnotification.RichNotificationManager
import com.moengage.pushbase.listener.TokenAvailableListener
import com.moengage.pushbase.model.NotificationPayload
import com.moengage.pushbase.model.PushService
import com.moengage.pushbase.model.Token
import java.net.URL
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "PushBase_9.0.1_Utils"

/**
 * Opens PushClickDialogTracker with the whole payload as extras. NEW_TASK is needed to start an
 * activity from a non-activity context, and CLEAR_TASK makes the dialog start in a fresh task.
 */
internal fun getIntentForSnooze(context: Context, payloadBundle: Bundle): Intent {
    val snoozeTrackerIntent = Intent(context, PushClickDialogTracker::class.java)
    snoozeTrackerIntent.flags =
        Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK
    snoozeTrackerIntent.putExtras(payloadBundle)
    return snoozeTrackerIntent
}

internal fun getRedirectIntent(context: Context, payloadBundle: Bundle): Intent {
    val pushTrackerIntent = Intent(context, PushTracker::class.java)
    // Intent.filterEquals compares the action but ignores extras, so a time-based action keeps
    // redirect intents built at different moments unequal, along with any PendingIntents made from
    // them.
    pushTrackerIntent.action = "${System.currentTimeMillis()}"
    pushTrackerIntent.flags =
        Intent.FLAG_ACTIVITY_NEW_TASK
    pushTrackerIntent.putExtras(payloadBundle)
    return pushTrackerIntent
}

/**
 * Scales dp by the display density and truncates toward zero. For example, 5 dp at density 1.5
 * gives 7.5, which becomes 7.
 */
internal fun transformToPx(context: Context, dp: Int): Int {
    val resources = context.resources
    val metrics = resources.displayMetrics
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        metrics
    ).toInt()
}

/**
 * A key whose put throws is logged and skipped, and the other keys still appear in the returned
 * JSON string.
 */
internal fun convertBundleToJsonString(bundle: Bundle): String {
    val keys = bundle.keySet()
    val jsonObject = JSONObject()
    for (key in keys) {
        try {
            jsonObject.put(key, bundle[key])
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$TAG convertBundleToJsonString() : " }
        }
    }
    return jsonObject.toString()
}

internal fun convertMapToBundle(map: Map<String, String>): Bundle {
    val bundle = Bundle()
    for ((key, value) in map) bundle.putString(key, value)
    return bundle
}

/**
 * Only landscape images are resized. They are scaled to the screen width with the aspect ratio
 * kept, portrait or square bitmaps come back unchanged, and null gives null.
 */
internal fun scaleLandscapeBitmap(context: Context, imageBitmap: Bitmap?): Bitmap? {
    var bitmap = imageBitmap
    imageBitmap ?: return null
    if (imageBitmap.width > imageBitmap.height) {
        // big image handling, so just resize the bitmap and make it full width.
        val displayMetrics = context.resources.displayMetrics

        // Multiplying before dividing keeps the integer result close. With a 333x100 image on a
        // 1080-pixel-wide screen, the height is 108000 / 333, which gives 324.
        val height = imageBitmap.height * displayMetrics.widthPixels / imageBitmap.width

        try {
            // If scaling throws, bitmap still holds the original image, so the caller gets it back
            // unscaled.
            bitmap = Bitmap.createScaledBitmap(imageBitmap, displayMetrics.widthPixels, height, true)
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$TAG scaleLandscapeBitmap() : " }
        }
    }
    return bitmap
}

/**
 * Both overloads read the same boolean flag and default to false when it is absent. This one reads
 * the bundle inside a parsed payload, the other a raw extras bundle.
 */
internal fun isReNotification(payload: NotificationPayload): Boolean {
    return payload.payload.getBoolean("moe_re_notify", false)
}

internal fun isReNotification(extras: Bundle): Boolean {
    return extras.getBoolean("moe_re_notify", false)
}

/**
 * API to remove the notification if it's present in the notification drawer.
 */
internal fun removeNotificationFromDrawer(context: Context, id: Int, notificationTag: String) {
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // NotificationManager matches on tag and id together, so only a notification posted with
    // exactly this pair is removed.
    notificationManager.cancel(notificationTag, id)
}

fun postNotification(context: Context, notification: Notification, tag: String) {
    Logger.print { "$TAG postNotification(): Posting Notification With Tag: $tag" }
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Every notification posted here shares one fixed id, so the tag alone tells them apart, and
    // posting with an existing tag replaces that notification.
    notificationManager.notify(tag, 17987, notification)
}

/**
 * Stores the campaign in the inbox repository unless its add-on features ask for the inbox to be
 * skipped. Failures are logged, not thrown.
 */
internal fun addNotificationToInboxIfRequired(
    context: Context,
    sdkInstance: SdkInstance,
    payload: NotificationPayload
) {
    try {
        if (payload.addOnFeatures.shouldIgnoreInbox) {
            sdkInstance.logger.log {
                "$TAG addNotificationToInboxIfRequired() : Will not add notification to inbox. Skip enabled."
            }
            return
        }
        PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .storeCampaign(payload)
    } catch (e: Throwable) {
        sdkInstance.logger.log(LogLevel.ERROR, e) { "$TAG addNotificationToInboxIfRequired() : " }
    }
}

/**
 * Parses the raw bundle first. A parse failure is logged and nothing is stored.
 */
internal fun addNotificationToInboxIfRequired(
    context: Context,
    sdkInstance: SdkInstance,
    pushPayload: Bundle
) {
    try {
        val notificationPayload = Parser(sdkInstance).parsePayload(pushPayload)
        addNotificationToInboxIfRequired(context, sdkInstance, notificationPayload)
    } catch (e: Throwable) {
        sdkInstance.logger.log(LogLevel.ERROR, e) { "$TAG addNotificationToInboxIfRequired() : " }
    }
}

/**
 * Has no try/catch, so any exception from the repository reaches the caller.
 */
internal fun updateClickToInbox(context: Context, sdkInstance: SdkInstance, payload: Bundle) {
    PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        .updateNotificationClick(payload)
}

/**
 * Queues the deletion and returns at once, and only a failure to submit the task is caught here.
 * With the default isNotificationClicked = false, even persistent campaigns lose their images.
 */
internal fun deleteCachedImagesAsync(
    context: Context,
    sdkInstance: SdkInstance,
    payload: Bundle,
    isNotificationClicked: Boolean = false
) {
    try {
        sdkInstance.taskHandler.executeRunnable {
            deleteCachedImages(context, sdkInstance, payload, isNotificationClicked)
        }
    } catch (e: Throwable) {
        sdkInstance.logger.log(LogLevel.ERROR, e) { "$TAG deleteCachedImagesAsync() : " }
    }
}

/**
 * Cached images sit in a folder named after the campaign id, so a blank campaign id leaves nothing
 * to delete.
 */
internal fun deleteCachedImages(
    context: Context,
    sdkInstance: SdkInstance,
    payload: Bundle,
    isNotificationClicked: Boolean
) {
    try {
        sdkInstance.logger.log {
            "$TAG deleteCachedImages(): Will try to delete cached images for the campaign. isNotificationClicked=$isNotificationClicked payload=$payload"
        }
        val notificationPayload = Parser(sdkInstance).parsePayload(payload)
        if (notificationPayload.campaignId.isBlank()) {
            sdkInstance.logger.log {
                "$TAG deleteCachedImages(): Cannot proceed further campaignId is empty."
            }
            return
        }
        // a clicked persistent notification keeps its images
        if (notificationPayload.addOnFeatures.isPersistent && isNotificationClicked) {
            sdkInstance.logger.log {
                "$TAG deleteCachedImages(): Deletion not required for persistent push notification clicked."
            }
            return
        }
        val fileManager = FileManager(context, sdkInstance)
        // The folder is deleted only if it exists, so a repeated call for the same campaign does
        // nothing.
        if (fileManager.doesDirectoryExists(notificationPayload.campaignId)) {
            fileManager.deleteFolder(notificationPayload.campaignId)
        }
    } catch (e: Throwable) {
        sdkInstance.logger.log(LogLevel.ERROR, e) { "$TAG deleteCachedImages() : " }
    }
}

/**
 * Reads the "moe_action" JSON string and returns its "actions" array. A missing key gives an empty
 * array; malformed JSON or a missing "actions" field is logged and also gives an empty array.
 */
internal fun getActionsFromBundle(bundle: Bundle): JSONArray {
    try {
        return bundle.getString("moe_action", null)?.let {
            JSONObject(it).getJSONArray("actions")
        } ?: JSONArray() // empty array
    } catch (e: Throwable) {
        Logger.print(LogLevel.ERROR, e) { "$TAG getActionsFromBundle() : " }
    }
    return JSONArray()
}

/**
 * Uses "nId" from the moeFeatures JSON when present, else the campaign id, and sanitizes either
 * one. A bundle with neither yields an empty tag.
 */
internal fun getNotificationTagFromBundle(bundle: Bundle): String {
    val moeFeatures = JSONObject(bundle.getString("moeFeatures", ""))
    val notificationId =
        if (moeFeatures.has("nId")) {
            moeFeatures.getString("nId")
        } else {
            bundle.getString("gcm_campaign_id", "")
        }
    return getNotificationTagFromCampaignId(notificationId)
}

/**
 * Appends each non-null extra as a query parameter, using the value's toString(). For example,
 * extras {a="1", b=2} add a=1 and b=2. If an append throws, the builder keeps whatever was added
 * before the failure.
 */
fun addPayloadToUri(uriBuilder: Uri.Builder, extras: Bundle) {
    try {
        if (extras.isEmpty) {
            return
        }
        val keys = extras.keySet()
        for (key: String? in keys) {
            val value = extras[key]
            if (value != null) {
                uriBuilder.appendQueryParameter(key, value.toString())
            }
        }
    } catch (e: Throwable) {
        Logger.print(LogLevel.ERROR, e) { "$TAG addPayloadToUri() : " }
    }
}

/**
 * Removes every character outside ASCII letters and digits, so "abc_12-3$x" becomes "abc123x" and
 * non-ASCII letters are dropped too.
 */
internal fun getNotificationTagFromCampaignId(campaignId: String): String {
    val regex = Regex("[^A-Za-z0-9]")
    val notificationTag = regex.replace(campaignId, "")
    Logger.print {
        "$TAG getNotificationTagFromCampaignId() : Campaign Id: $campaignId, Notification Tag : $notificationTag"
    }
    return notificationTag
}

/**
 * Produces {"actions":[{"name":"dismiss","value":tag}]}, the same "actions" shape that
 * getActionsFromBundle reads back.
 */
internal fun buildDismissActionJson(notificationTag: String): JSONObject {
    return JSONObject().apply {
        put("actions", JSONArray().apply {
            put(
                JsonBuilder().apply {
                    putString("name", "dismiss")
                    putString("value", notificationTag)
                }.build()
            )
        })
    }
}

internal fun isNotificationChannelExists(context: Context, channelId: String?): Boolean {
    // Channels do not exist before API 26, so any channel id counts as present there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return true
    }
    val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val channel = notificationManager.getNotificationChannel(channelId)
    return channel != null
}

/**
 * Rich notifications and alarms are cleared before the repository data. Both steps share one try
 * block, so a failure in the first step skips the second.
 */
internal fun clearData(context: Context, sdkInstance: SdkInstance) {
    try {
        sdkInstance.logger.log { "$TAG clearData() : " }
        RichNotificationManager.clearNotificationsAndCancelAlarms(context, sdkInstance)
        PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance).clearData()
    } catch (e: Throwable) {
        sdkInstance.logger.log(LogLevel.ERROR, e) { "$TAG clearData() : " }
    }
}

/**
 * Returns the largest interval across all instances, counting any instance with FCM registration
 * disabled as 20. For example, instances with 30 and with registration disabled give 30. An empty
 * map returns 0.
 */
internal fun getRetryInterval(sdkInstances: Map<String, SdkInstance>): Long {
    var maxInterval = 0L
    for (sdkInstance in sdkInstances.values) {
        val interval =
            if (sdkInstance.initConfig.push.fcm.isRegistrationEnabled) {
                sdkInstance.initConfig.push.tokenRetryInterval
            } else {
                20L
            }
        maxInterval = max(maxInterval, interval)
    }
    return maxInterval
}

/**
 * Every listener is called on the main thread with a new Token. An exception from one listener is
 * logged, and the rest are still called.
 */
internal fun notifyTokenAvailable(
    token: String,
    pushService: PushService,
    listeners: Set<TokenAvailableListener>
) {
    val runnable = Runnable {
        try {
            for (listener in listeners) {
                try {
                    listener.onTokenAvailable(Token(token, pushService))
                } catch (e: Throwable) {
                    Logger.print(LogLevel.ERROR, e) { "$TAG notifyTokenAvailable() : " }
                }
            }
        } catch (e: Throwable) {
            Logger.print(LogLevel.ERROR, e) { "$TAG notifyTokenAvailable() : " }
        }
    }
    GlobalResources.mainThread.post(runnable)
}

/**
 * Uses the configured notification id exactly as given. Only when it is null or blank does it fall
 * back to the sanitized campaign id.
 */
internal fun getNotificationTagForCampaign(notificationPayload: NotificationPayload): String {
    return if (notificationPayload.addOnFeatures.notificationId.isNullOrBlank()) {
        getNotificationTagFromCampaignId(notificationPayload.campaignId)
    } else {
        notificationPayload.addOnFeatures.notificationId
    }
}

internal fun cancelSnoozeAlarm(
    context: Context,
    sdkInstance: SdkInstance,
    bundle: Bundle
) {
    sdkInstance.logger.log { "$TAG cancelSnoozeAlarm(): " }
    // Bundle.getInt returns 0 when "snooze_alarm_id" is missing, so 0 is then used as the alarm
    // id.
    cancelAlarm(context, sdkInstance, bundle, bundle.getInt("snooze_alarm_id"))
}

/**
 * The alarm is matched through the PendingIntent built from alarmId and this intent. Intent
 * equality ignores extras, so the receiver component and the action must match the ones used when
 * the alarm was scheduled.
 */
internal fun cancelAlarm(
    context: Context,
    sdkInstance: SdkInstance,
    bundle: Bundle,
    alarmId: Int
) {
    sdkInstance.logger.log { "$TAG cancelAlarm(): " }
    val alarmIntent = Intent(context, MoEPushReceiver::class.java)
    alarmIntent.putExtras(bundle)
    alarmIntent.action = "MOE_ACTION_SHOW_NOTIFICATION"
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    sdkInstance.logger.log { "$TAG cancelAlarm(): " + alarmIntent.extras }
    alarmManager.cancel(
        getPendingIntentBroadcast(
            context,
            alarmId,
            alarmIntent
        )
    )
}

internal fun cancelRemindLaterAlarm(
    context: Context,
    sdkInstance: SdkInstance,
    bundle: Bundle
) {
    sdkInstance.logger.log { "$TAG cancelRemindLaterAlarm(): " }
    // Works the same way as cancelSnoozeAlarm, reading "remind_later_alarm_id" instead, which is 0
    // when absent.
    cancelAlarm(
        context,
        sdkInstance,
        bundle,
        bundle.getInt("remind_later_alarm_id")
    )
}

/**
 * Returns null when the JSON object is null or has no "gKey"; getNotificationIdFromMoEFeatures
 * below does the same for "nId".
 */
internal fun getGroupKeyFromMoEFeatures(moeFeatures: JSONObject?): String? {
    return moeFeatures?.run {
        if (has("gKey")) getString("gKey") else null
    }
}

internal fun getNotificationIdFromMoEFeatures(moeFeatures: JSONObject?): String? {
    return moeFeatures?.run {
        if (has("nId")) getString("nId") else null
    }
}

/**
 * Checks whether the provided URL address points to a gif or webp image.
 * @param url the url that needs to be checked.
 * @return `true` if valid, `false` otherwise.
 */
internal fun isValidAnimatedImageFormat(url: String?): Boolean {
    try {
        if (url.isNullOrBlank()) {
            return false
        }
        // toURI throws for a URL that is not a valid URI, which sends it to the catch block and
        // returns false.
        URL(url).toURI()
        return URL(url).path.lowercase(Locale.ROOT)
            .endsWith(".gif") || URL(url).path.lowercase(
            Locale.ROOT
        ).endsWith(
            ".webp"
        )
    } catch (e: Throwable) {
        Logger.print(LogLevel.ERROR, e) { "$TAG isValidAnimatedImageFormat() : " }
    }
    return false
}

/**
 * Check if the device version is blacklisted by checking the device version for the specific device
 * manufacturer. It matches the SDK version with the remote config and check if the SDK version is
 * blacklisted or not.
 */
internal fun isOEMBlackListedForGif(sdkInstance: SdkInstance): Boolean {
    val blackListedOEMs = sdkInstance.remoteConfig.pushConfig.gifBlackListedOEMs
    val deviceManufacturer = deviceManufacturer().uppercase(Locale.ROOT)
    val deviceVersion = deviceSDKVersion()

    // The map is keyed by upper-cased manufacturer. A value of -1 blacklists every version, and
    // any other value v blacklists SDK versions below v. With {"X": 29}, a device on SDK 28 is
    // blacklisted and one on SDK 29 is not, and a manufacturer not in the map never is.
    val blackListedVersion = blackListedOEMs[deviceManufacturer]

    sdkInstance.logger.log {
        "$TAG isOEMBlackListedForGif() : deviceManufacturer=$deviceManufacturer, deviceVersion=$deviceVersion, blackListedOEMS: $blackListedOEMs"
    }
    return when {
        blackListedVersion != null && blackListedVersion == -1 ->
            true

        blackListedVersion != null && deviceVersion < blackListedVersion ->
            true

        else -> false
    }
}
