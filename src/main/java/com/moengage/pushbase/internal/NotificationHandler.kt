/*
 * Turns a push payload Bundle into a posted Android notification, and passes clicks and dismissals
 * back to the app's message listener. handleNotification runs under one lock and rejects a payload
 * through a chain of checks that each throw IllegalStateException, which one catch logs. A payload
 * that passes is parsed, reported to the listener, built into a NotificationCompat.Builder,
 * customised by the listener and posted under a tag taken from its nId or campaign id. A rich template or
 * image may then be applied and the notification posted again, silently, under the same tag so the
 * shown one is updated. Re-notifications, as judged by isReNotification, skip the one-time steps:
 * receipt timestamps, listener callbacks, impressions and inbox storage.
 */
package com.moengage.pushbase.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.postOnMainThread
import com.moengage.pushbase.MoEPushHelper
import com.moengage.pushbase.activities.PushTracker
import com.moengage.pushbase.internal.action.RedirectionHandler
import com.moengage.pushbase.internal.model.NotificationMetaData
import com.moengage.pushbase.internal.model.RichPushTemplateState
import com.moengage.pushbase.internal.permission.PermissionHandler
import com.moengage.pushbase.internal.repository.Parser
import com.moengage.pushbase.internal.richnotification.RichNotificationManager
import com.moengage.pushbase.model.NotificationPayload

/**
 * One handler serves one SdkInstance; its repository, cache, logger and task handler all come from
 * that instance.
 */
internal class NotificationHandler(private val sdkInstance: SdkInstance) {

    /**
     * Serialises handleNotification so two payloads never interleave their building and posting,
     * or their use of listener and hasAppCustomisedNotificationBuilder.
     */
    private val lock = Any()
    private val tag = "PushBase_8.3.0_NotificationHandler"
    private val validator = ConditionValidator(sdkInstance)
    /**
     * Captured at construction and re-read from the instance cache inside handleNotification
     * before any callback, so a listener the app registers later is still used.
     */
    private var listener =
        PushBaseInstanceProvider.getCacheForInstance(sdkInstance).messageListener
    /**
     * Set true only by buildNotification when the app returns its own builder. handleNotification
     * reads it after the first post and resets it to false in its finally block, so the next payload
     * starts from false even when a step in between throws.
     */
    private var hasAppCustomisedNotificationBuilder: Boolean = false

    /**
     * Validates, parses and displays the notification for the given push payload.
     */
    fun handleNotification(context: Context, payload: Bundle) {
        synchronized(lock) {
            // Declared outside the try so the finally block can still evict the large icon when a
            // later step throws.
            var largeIconUrl: String? = null
            // Each rejection throws rather than returns, so the single catch logs the reason and
            // the finally block always runs.
            try {
                sdkInstance.logger.log(message = { "$tag handleNotification() : Will process notification payload." })

                if (!MoEPushHelper.getInstance().isFromMoEngagePlatform(payload)) {
                    throw IllegalStateException("Not a MoEngage payload, will not process.")
                }

                if (!validator.canShowPushNotificationInCurrentState(context)) {
                    throw IllegalStateException("Cannot show notification in current SDK state.")
                }

                // Parse Payload
                val notificationPayload = Parser(sdkInstance).parsePayload(payload)

                // Set right after parsing; if parsing throws it stays null and the finally block
                // evicts nothing.
                largeIconUrl = notificationPayload.addOnFeatures.largeIconUrl

                // Server sync and logging config from the payload
                processServerDrivenConfig(context, notificationPayload)

                // Check should be visible or not
                if (Evaluator().isSilentNotification(notificationPayload)) {
                    // A silent push shows nothing but still runs the permission state check before
                    // it is rejected.
                    PermissionHandler(sdkInstance).checkNotificationPermissionState(
                        context,
                        true
                    )
                    throw IllegalStateException("Cannot show campaign, silent push")
                }
                if (!validator.hasMinimumDisplayCriteriaMet(notificationPayload)) {
                    throw IllegalStateException(
                        "Cannot show notification, either payload is invalid or not " +
                                "enough meta data to show campaign."
                    )
                }

                // check if campaign already shown
                if (validator.isCampaignAlreadyShown(context, notificationPayload)) {
                    throw IllegalStateException("Campaign already shown, cannot show campaign again.")
                }

                if (!validator.isLatestNotificationWithNotificationId(context, notificationPayload)) {
                    throw IllegalStateException("A later notification with this notification id was shown.")
                }

                // check if campaign is for test/live env
                if (!validator.isCampaignForEnvironment(
                        payload.getString("moe_app_id", null),
                        sdkInstance.instanceMeta.isTestEnvironment
                    )
                ) {
                    throw IllegalStateException("Campaign not suitable for currently set environment.")
                }

                // refresh the message listener
                listener =
                    PushBaseInstanceProvider.getCacheForInstance(sdkInstance).messageListener

                // Notify on notification received
                notifyNotificationReceived(context, notificationPayload)

                // check if the application wants the notification displayed
                if (!listener.isNotificationRequired(context, payload)) {
                    throw IllegalStateException(
                        "Application does not want to display the notification, ignoring."
                    )
                }

                // check for re-notification
                val isReNotification = isReNotification(payload)
                sdkInstance.logger.log(message = { "$tag handleNotification() : isReNotification: $isReNotification" })

                // The receipt time is stamped only on first delivery, so a re-render keeps the
                // original value in the payload.
                if (!isReNotification) {
                    // Mark the receival of the notification
                    payload.putLong(
                        "MOE_MSG_RECEIVED_TIME",
                        currentMillis()
                    )
                }

                // Check suppression
                if (notificationPayload.addOnFeatures.pushToInbox && !isReNotification) {
                    sdkInstance.logger.log(message = { "$tag handleNotification() : Campaign should only be saved in inbox, will save and return." })
                    processInboxOnlyCampaign(context, notificationPayload)
                    return
                }

                // Runs before storeCampaignId, so the last-shown campaign id that
                // removeExistingNotificationFromDrawerIfAny reads still names the previous
                // campaign, not this one.
                handleShowMultipleNotification(context, notificationPayload)

                // Get active notification tag/group
                val notificationTag = getNotificationTagForCampaign(notificationPayload)

                // Update campaign Id
                storeCampaignId(context, notificationPayload)

                // build notification
                val clickIntent = getNotificationIntent(context, notificationPayload)
                val notificationBuilder =
                    NotificationBuilder(context, sdkInstance, notificationPayload)

                val builder =
                    buildNotification(context, notificationPayload, notificationBuilder, clickIntent)

                builder.setGroup(notificationPayload.addOnFeatures.groupKey)

                // The listener sees the builder after the SDK has added click, clear and
                // auto-dismiss callbacks and the timestamp, so it can change any of them.
                listener.customizeNotificationBuilder(
                    builder = builder,
                    context = context,
                    message = notificationPayload
                )
                val notification = builder.build()

                // Receives the built Notification and the raw Bundle, unlike
                // customizeNotificationBuilder, which receives the parsed payload.
                listener.customizeNotification(notification, context, payload)

                // Post the notification unless it is a rich push re-notification
                if (!notificationPayload.addOnFeatures.isRichPush || !isReNotification) {
                    postNotification(context, notification, notificationTag)
                }
                // A payload with a group key is posted in that group, under a summary tagged with the key.
                val groupKey = notificationPayload.addOnFeatures.groupKey
                if (!groupKey.isNullOrBlank()) {
                    postNotification(context, notificationBuilder.buildGroupSummaryNotification(), groupKey)
                }

                // RichPush -Inbox - PushToInbox - analytics
                postNotificationProcessing(context, notificationPayload)
                // When the app supplied its own builder, the SDK applies no template or image
                // style and posts nothing more.
                if (hasAppCustomisedNotificationBuilder) {
                    hasAppCustomisedNotificationBuilder = false
                    return
                }

                // check need to update

                var isUpdateRequired = false

                // The template may change builder in place, and its state decides
                // whether a second, updating post is needed.
                if (validator.isTemplateSupported(context, notificationPayload)) {
                    val templateState = buildTemplate(
                        context,
                        notificationPayload,
                        builder,
                        clickIntent
                    )
                    sdkInstance.logger.log(message = { "$tag handleNotification() : Template State: $templateState" })
                    isUpdateRequired = validator.isTemplateUpdateRequired(templateState)

                    // A re-notification whose template does not need the backup re-rendered
                    // returns here without posting again.
                    if (isReNotification && !templateState.shouldReRenderBackupTemplate) {
                        sdkInstance.logger.log(message = { "$tag handleNotification() : Re-Rendering backup not required" })
                        return
                    }
                }

                // The image style is applied only when the template step did not already require
                // an update and imageUrl is not blank; applying it always forces a re-post.
                if (!isUpdateRequired && !notificationPayload.imageUrl.isNullOrBlank()) {
                    sdkInstance.logger.log(message = { "$tag handleNotification() : Build image notification." })
                    notificationBuilder.buildImageNotification(builder)
                    isUpdateRequired = true
                }

                if (!isUpdateRequired) {
                    sdkInstance.logger.log(message = { "$tag handleNotification() : re-posting not required." })
                    return
                }

                // Set Notification silent
                builder.setSilent(true)
                // build and update again
                val updatedNotification = builder.build()

                // posted with the same tag so the existing notification is updated
                postNotification(
                    context = context,
                    notification = updatedNotification,
                    tag = notificationTag
                )
            } catch (t: Throwable) {
                // Logs an error with the throwable; deliberate rejections and real failures end
                // here alike, and nothing is rethrown.
                sdkInstance.logger.log(LogLevel.ERROR, t, message = { "$tag handleNotification() : " })
            } finally {
                hasAppCustomisedNotificationBuilder = false
                // remove the large icon from the cache
                largeIconUrl?.let {
                    // Evicted after every attempt, shown or rejected, so cached large icons do not
                    // build up across payloads.
                    MemoryCache(sdkInstance).removeImageFromCache(it)
                }
            }
        }
    }

    /**
     * Hands the payload, builder and click intent to RichNotificationManager as one
     * NotificationMetaData. The builder may be made ongoing, and the shown event is logged only
     * when the template needs an update and this is a first delivery.
     */
    private fun buildTemplate(
        context: Context,
        payload: NotificationPayload,
        builder: NotificationCompat.Builder,
        clickIntent: Intent
    ): RichPushTemplateState {
        sdkInstance.logger.log(message = { "$tag buildTemplate() : Will try to build rich notification." })
        val templateState = RichNotificationManager.buildTemplate(
            context,
            NotificationMetaData(payload, builder, clickIntent),
            sdkInstance
        )

        sdkInstance.logger.log(message = { "$tag buildTemplate() : Template State: $templateState" })

        if (validator.shouldMakeNotificationPersistent(payload, templateState)) {
            builder.setOngoing(true)
        }

        if (
            validator.isTemplateUpdateRequired(templateState) &&
            !isReNotification(payload)
        ) {
            // log notification shown, not on re notification
            logNotificationShown(context, sdkInstance, payload)
        }
        return templateState
    }

    /**
     * Runs after the first post and does work only on first delivery. It adds the payload to the
     * inbox on a background task, logs the impression on the calling thread and posts
     * onPostNotificationReceived to the main thread.
     */
    private fun postNotificationProcessing(context: Context, payload: NotificationPayload) {
        sdkInstance.logger.log(message = { "$tag postNotificationProcessing() : " })

        if (!isReNotification(payload)) {
            sdkInstance.logger.log(message = { "$tag postNotificationProcessing() : Will add campaign to inbox if needed" })

            sdkInstance.taskHandler.submitRunnable { // add notification to inbox
                addNotificationToInboxIfRequired(
                    context,
                    sdkInstance,
                    payload
                )
            }

            // log impression
            logNotificationImpression(context, sdkInstance, payload.payload)
            sdkInstance.logger.log(message = { "$tag postNotificationProcessing() : Passing onPostNotificationReceived() callback" })

            postOnMainThread {
                listener.onPostNotificationReceived(
                    context,
                    payload.payload
                )
            }
        }
        sdkInstance.logger.log(message = { "$tag postNotificationProcessing() : completed postNotificationProcessing()" })
    }

    /**
     * Asks the app's onCreateNotification for a builder only on first delivery, and falls back to
     * the SDK text notification otherwise. Auto-dismiss and click/clear callbacks are added to
     * whichever builder is used.
     */
    private fun buildNotification(
        context: Context,
        payload: NotificationPayload,
        notificationBuilder: NotificationBuilder,
        clickIntent: Intent
    ): NotificationCompat.Builder {
        sdkInstance.logger.log(message = { "$tag buildNotification() : " })

        var builder: NotificationCompat.Builder? = null

        // Check for callback requirement
        val isReNotification = isReNotification(payload)
        if (!isReNotification) {
            // Stamped only on first delivery; a re-notification reuses the stored value. For
            // example, a first post at time T stores T, and a later re-render still shows T
            // through setWhen. Stamped before any intent copies the payload, so a reminder
            // scheduled from an action button carries it too.
            payload.payload.putLong(
                "moe_notification_posted_time",
                currentMillis()
            )
            val customBuilder = listener.onCreateNotification(context, payload)
            if (customBuilder != null) {
                // Read back by handleNotification to skip templates and image styling for this
                // payload.
                hasAppCustomisedNotificationBuilder = true
                builder = customBuilder
            }
        }

        if (builder == null) {
            builder = notificationBuilder.buildTextNotification()
            notificationBuilder.applyBigTextStyle(builder)
        }

        notificationBuilder.addAutoDismissIfAny(builder)

        notificationBuilder.addClickAndClearCallbacks(builder, clickIntent)

        // Bundle.getLong returns 0 when the key is missing.
        builder.setWhen(payload.payload.getLong("moe_notification_posted_time"))

        // A re-notification is built silent from the start, so even its first post does not alert
        // again.
        builder.setSilent(isReNotification)

        return builder
    }

    /**
     * Handles a campaign meant only for the inbox: it logs the impression, saves it to the inbox
     * and stores its id with isInboxOnlyCampaign true, so the last-shown campaign id is left
     * unchanged.
     */
    private fun processInboxOnlyCampaign(context: Context, payload: NotificationPayload) {
        sdkInstance.logger.log(message = { "$tag processInboxOnlyCampaign() : Campaign need not be shown in notification drawer. Will be saved in inbox." })
        logNotificationImpression(context, sdkInstance, payload.payload)
        addNotificationToInboxIfRequired(context, sdkInstance, payload)
        storeCampaignId(context, payload, true)
    }

    private fun processServerDrivenConfig(context: Context, payload: NotificationPayload) {
        sdkInstance.taskHandler.submitRunnable {
            sdkInstance.logger.log(message = { "$tag processServerDrivenConfig() : " })
            val pushProcessor = PushProcessor(sdkInstance)
            pushProcessor.serverSyncIfRequired(context, payload.payload)
            pushProcessor.enableLogsIfRequired(context, payload)
        }
    }

    /**
     * The received callback goes to the main thread and fires only on first delivery, never on a
     * re-render.
     */
    private fun notifyNotificationReceived(context: Context, payload: NotificationPayload) {
        // passing on the notification data to the application
        sdkInstance.logger.log(message = { "$tag notifyNotificationReceived() : Notifying notification received if required." })

        if (!isReNotification(payload.payload)) {
            // notify application only when its not a re re render

            postOnMainThread {
                listener.onNotificationReceived(
                    context,
                    payload.payload
                )
            }
        }
    }

    private fun handleShowMultipleNotification(
        context: Context,
        payload: NotificationPayload
    ) {
        // When multiple notifications are allowed, earlier ones stay in the drawer; otherwise the
        // validator decides whether the previous campaign is removed.
        if (payload.addOnFeatures.shouldShowMultipleNotification) {
            return
        }
        if (validator.shouldDismissPreviousCampaign(context, payload)) {
            sdkInstance.logger.log(message = { "$tag handleShowMultipleNotification() : showMultipleNotification is disabled, cancelling notification update." })
            removeExistingNotificationFromDrawerIfAny(context)
        }
    }

    /**
     * Removes the last notification shown, using its stored tag and the fixed notification id,
     * then tells RichNotificationManager about the dismissal so it can react for that campaign's
     * stored template payload.
     */
    private fun removeExistingNotificationFromDrawerIfAny(
        context: Context
    ) {
        sdkInstance.logger.log(message = { "$tag removeExistingNotificationFromDrawerIfAny() : " })
        val repository =
            PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        val notificationTag = repository.getLastShownNotificationTag()

        // A blank tag means nothing is recorded as shown, so there is nothing to remove.
        if (notificationTag.isBlank()) {
            return
        }

        removeNotificationFromDrawer(context, 17987, notificationTag)

        val lastShownCampaignId = repository.getLastShownCampaignId()
        if (lastShownCampaignId != null) {
            val lastShownCampaign = repository.getTemplatePayload(lastShownCampaignId)
            if (lastShownCampaign != null) {
                RichNotificationManager.onNotificationDismissed(
                    context,
                    lastShownCampaign.payload,
                    sdkInstance
                )
            }
        }
    }

    /*
    Stores the campaign id as received unless it is a re-notification,
    and as last shown unless it is an inbox only campaign.
     */
    private fun storeCampaignId(
        context: Context,
        payload: NotificationPayload,
        isInboxOnlyCampaign: Boolean = false
    ) {
        sdkInstance.logger.log(message = { "$tag storeCampaignId() : Storing campaign id: ${payload.campaignId}" })
        val repository =
            PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance)

        // do this only when it is not a re notification
        if (!isReNotification(payload)) {
            repository.storeCampaignData(
                payload.campaignId,
                payload.addOnFeatures.notificationId,
                payload.campaignAttributes.sentTime
            )
        }
        if (!isInboxOnlyCampaign) {
            repository.storeLastShownCampaignId(payload.campaignId)
            repository.storeLastShownNotificationTag(getNotificationTagForCampaign(payload))
        }
    }

    /**
     * Builds an explicit intent to PushTracker that carries the whole payload as extras, for
     * addClickAndClearCallbacks to attach.
     */
    private fun getNotificationIntent(context: Context, payload: NotificationPayload): Intent {
        sdkInstance.logger.log(message = { "$tag getNotificationIntent() : Fetching notification intent." })
        val intent = Intent(context, PushTracker::class.java)
        // Intents built in different milliseconds differ in action, so Intent.filterEquals never
        // treats them as the same intent.
        intent.action = "" + currentMillis()
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtras(payload.payload)
        return intent
    }

    fun onNotificationClick(activity: Activity, payload: Bundle) {
        try {
            sdkInstance.logger.log(message = { "$tag onNotificationClick() : Will process notification click." })
            // The current listener from the cache gets the click first; returning true stops the
            // SDK redirection.
            val isHandledByApp = PushBaseInstanceProvider.getCacheForInstance(sdkInstance)
                .messageListener.onNotificationClick(activity, payload)

            if (isHandledByApp) {
                sdkInstance.logger.log(message = { "$tag onNotificationClick() : Application handled redirection, will not process further." })
                return
            }
            sdkInstance.logger.log(message = { "$tag onNotificationClick() : SDK processing notification click" })

            RedirectionHandler(sdkInstance).onHandleRedirection(activity, payload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                t,
                message = { "$tag onNotificationClick() : " }
            )
        }
    }

    fun notifyNotificationCleared(context: Context, payload: Bundle) {
        sdkInstance.logger.log(message = { "$tag notifyNotificationCleared() : Notifying notification Clear/dismiss" })
        // The dismissal callback is posted to the main thread and uses whichever listener is
        // cached when it runs.
        postOnMainThread {
            PushBaseInstanceProvider.getCacheForInstance(sdkInstance)
                .messageListener.onNotificationCleared(context, payload)
        }
    }
}
