/*
 * Turns a push payload and the SDK's init config into NotificationCompat builders for text,
 * big-picture, big-text and group-summary notifications. The title, message and summary are
 * resolved once, when the object is built, and every style reuses them. buildTextNotification
 * creates the base builder and may rewrite the payload's channel id first. Callers then add click,
 * clear and auto-dismiss handling to that builder before building it.
 */
package com.moengage.pushbase.internal

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis
import com.moengage.pushbase.internal.model.TextContent
import com.moengage.pushbase.model.NotificationPayload
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one payload; several of its methods read fields that buildTextNotification may have
 * changed on that same payload.
 */
internal class NotificationBuilder(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val notificationPayload: NotificationPayload
) {

    private val tag = "PushBase_9.0.1_NotificationBuilder"

    /**
     * Computed during construction, so the HTML in the payload is parsed once and shared by the
     * text, big-text and big-picture paths.
     */
    private val textContent: TextContent = getTextContent()

    /**
     * Call this before the other builder methods, because it is the step that swaps in the default
     * channel when the requested channel is missing.
     */
    fun buildTextNotification(): NotificationCompat.Builder {
        setUpNotificationChannel()
        val builder = NotificationCompat.Builder(context, notificationPayload.channelId)
        builder.setContentTitle(textContent.title).setContentText(textContent.message)

        if (textContent.summary.isNotBlank()) {
            builder.setSubText(textContent.summary)
        }

        setNotificationSmallIcon(builder)
        setNotificationLargeIcon(builder)

        val notificationColor = sdkInstance.initConfig.push.meta.notificationColor
        // -1 means no color was configured; any other value is treated as a color resource id and
        // resolved through the app's resources.
        if (notificationColor != -1) {
            builder.setColor(context.resources.getColor(notificationColor))
        }
        addActionButtonToNotification(builder)
        return builder
    }

    /**
     * Attaches a delete intent, which is routed to MoEPushWorker with the full payload, and a
     * content intent that opens the caller's activity.
     */
    fun addClickAndClearCallbacks(builder: NotificationCompat.Builder, actionIntent: Intent) {
        val receiver = Intent(context, MoEPushWorker::class.java).apply {
            this.putExtras(notificationPayload.payload)
            action = "ACTION_NOTIFICATION_CLEARED"
        }

        // Bitwise OR, not addition: with a unique number of 2 the request code is 2 or 501 = 503,
        // so the bits set in 501 are always set.
        val requestCode = 501 or CoreUtils.getUniqueNumber()
        val pendingIntent = CoreUtils.getPendingIntentService(context, requestCode, receiver)
        builder.setDeleteIntent(pendingIntent)

        val contentIntent =
            CoreUtils.getPendingIntentActivity(context, CoreUtils.getUniqueNumber(), actionIntent)
        builder.setContentIntent(contentIntent)
    }

    /**
     * Returns the result of BigPictureNotificationBuilder, passing along the already resolved
     * text.
     */
    fun buildImageNotification(builder: NotificationCompat.Builder): Boolean {
        return BigPictureNotificationBuilder(context, sdkInstance).buildNotificationWithBigPicture(
            builder, notificationPayload, textContent
        )
    }

    /**
     * Mutates the payload, so buildGroupSummaryNotification, which reads channelId without this
     * check, only sees the fallback if this ran first.
     */
    private fun setUpNotificationChannel() {
        if (!isNotificationChannelExists(context, notificationPayload.channelId)) {
            notificationPayload.channelId = "moe_default_channel"
        }
    }

    fun addAutoDismissIfAny(notificationBuilder: NotificationCompat.Builder) {
        // -1 means auto-dismiss is off.
        if (notificationPayload.addOnFeatures.autoDismissTime == -1L) {
            return
        }
        sdkInstance.logger.log {
            "$tag addAutoDismissIfAny() : Dismiss time: ${notificationPayload.addOnFeatures.autoDismissTime}"
        }

        // The value is scaled from seconds to milliseconds and then used as an absolute wall-clock
        // time: the alarm fires at it, and on API 26+ the timeout is the gap between it and now.
        val dismissTimeInMills = (notificationPayload.addOnFeatures.autoDismissTime) * 1000

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 there is no builder timeout, so a wake-up alarm broadcasts the
            // auto-dismiss intent to MoEPushReceiver at that time.
            val intent = CoreUtils.getPendingIntentBroadcast(
                context, CoreUtils.getUniqueNumber(), getAutoDismissIntent()
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC_WAKEUP, dismissTimeInMills, intent)
        } else {
            notificationBuilder.setTimeoutAfter(dismissTimeInMills - currentMillis())
        }
    }

    private fun setNotificationSmallIcon(builder: NotificationCompat.Builder) {
        val smallIcon = sdkInstance.initConfig.push.meta.smallIcon
        // -1 means no small icon was configured, and the builder is left without one.
        if (smallIcon != -1) {
            builder.setSmallIcon(smallIcon)
        }
    }

    private fun setNotificationLargeIcon(builder: NotificationCompat.Builder) {
        if (!sdkInstance.initConfig.push.meta.isLargeIconDisplayEnabled) {
            return
        }
        // Any failure while loading the icon is logged, and the notification is shown without a
        // large icon.
        try {
            var bitmap: Bitmap? = null
            if (notificationPayload.addOnFeatures.largeIconUrl.isNotBlank()) {
                // Rich pushes keep the downloaded bitmap in the memory cache; other pushes do not
                // cache it.
                val cacheStrategy = if (notificationPayload.addOnFeatures.isRichPush) {
                    CacheStrategy.MEMORY
                } else CacheStrategy.NONE
                bitmap = ImageHelper(sdkInstance).getBitmapFromUrl(
                    notificationPayload.addOnFeatures.largeIconUrl, cacheStrategy
                )
            }
            // The configured resource icon is used only when there is no URL or the download
            // produced no bitmap.
            if (bitmap == null && sdkInstance.initConfig.push.meta.largeIcon != -1) {
                bitmap = BitmapFactory.decodeResource(
                    context.resources, sdkInstance.initConfig.push.meta.largeIcon, null
                )
            }
            bitmap?.let { builder.setLargeIcon(it) }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag setNotificationLargeIcon(): Setting Large Icon Failed."
            }
        }
    }

    private fun getTextContent(): TextContent {
        // HTML is parsed only for rich pushes or payloads that declare HTML content; all others
        // use the raw strings.
        if (notificationPayload.addOnFeatures.isRichPush || notificationPayload.addOnFeatures.hasHtmlContent) {
            val title: CharSequence =
                HtmlCompat.fromHtml(notificationPayload.text.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
            val message: CharSequence =
                HtmlCompat.fromHtml(notificationPayload.text.message, HtmlCompat.FROM_HTML_MODE_COMPACT)
            var summary: CharSequence = ""
            val summaryText = notificationPayload.text.summary
            // A null or blank summary becomes an empty string, which callers treat as "no
            // subtext".
            if (!summaryText.isNullOrBlank()) {
                summary = HtmlCompat.fromHtml(summaryText, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
            return TextContent(title, message, summary)
        }

        return TextContent(
            notificationPayload.text.title, notificationPayload.text.message, notificationPayload.text.summary
        )
    }

    private fun addActionButtonToNotification(builder: NotificationCompat.Builder) {
        // Returns early when there are no buttons, so no builder action is added.
        if (notificationPayload.actionButtons.isEmpty()) {
            return
        }
        try {
            sdkInstance.logger.log {
                "$tag addActionButtonToNotification() : Adding action buttons"
            }
            for (actionButton in notificationPayload.actionButtons) {
                // Buttons without an action JSON are skipped without producing a button.
                val actionJson = actionButton.action ?: continue
                val clickIntent =
                    if ("remindLater" == actionJson.getString("name")) {
                        getIntentForSnooze(context, notificationPayload.payload)
                    } else {
                        getRedirectIntent(context, notificationPayload.payload)
                    }
                clickIntent.putExtra(
                    "moe_action_id", actionButton.actionId
                )
                clickIntent.putExtra(
                    "moe_action", getActionPayload(actionJson).toString()
                )
                // Each button gets its own request code so the PendingIntents stay distinct and
                // carry their own extras.
                val actionIntent = CoreUtils.getPendingIntentActivity(
                    context, CoreUtils.getUniqueNumber(), clickIntent
                )
                // An icon id of 0 adds a button that has only a title.
                val action = NotificationCompat.Action(0, actionButton.title, actionIntent)
                builder.addAction(action)
            }
        } catch (exception: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, exception) {
                "$tag addActionButtonToNotification() : "
            }
        }
    }

    /**
     * Wraps one action as {"actions":[action]}, the form placed in the "moe_action" extra.
     */
    private fun getActionPayload(actionJson: JSONObject): JSONObject {
        val actions = JSONArray()
        actions.put(actionJson)
        val actionPayload = JSONObject()
        actionPayload.put("actions", actions)
        return actionPayload
    }

    /**
     * The campaign id is the only extra, and it identifies which notification the receiver should
     * cancel.
     */
    private fun getAutoDismissIntent(): Intent {
        val intent = Intent(context, MoEPushReceiver::class.java)
        intent.putExtra("gcm_campaign_id", notificationPayload.campaignId)
        intent.action = "MOE_ACTION_NOTIFICATION_AUTO_DISMISS"
        return intent
    }


    /**
     * Uses the same resolved text as the collapsed view, and adds the summary only when it is not
     * blank.
     */
    fun applyBigTextStyle(builder: NotificationCompat.Builder) {
        sdkInstance.logger.log {
            "$tag applyBigTextStyle() : Applying Big Text Style for the notification"
        }

        val bigTextStyle = NotificationCompat.BigTextStyle()
            .setBigContentTitle(textContent.title)
            .bigText(textContent.message)
        if (textContent.summary.isNotBlank()) {
            bigTextStyle.setSummaryText(textContent.summary)
        }
        builder.setStyle(bigTextStyle)
    }

    /**
     * Builds a bare summary that shares the payload's group key and icons, with no title, text or
     * intents.
     */
    fun buildGroupSummaryNotification(): Notification {
        val builder = NotificationCompat.Builder(context, notificationPayload.channelId)
            .setGroup(notificationPayload.addOnFeatures.groupKey).setGroupSummary(true)

        setNotificationSmallIcon(builder)
        setNotificationLargeIcon(builder)
        return builder.build()
    }
}
