/*
 * Holds the optional display and inbox settings of a push notification, along with the fallback
 * values used when a payload gives none. getDefaultValue fills an AddOnFeatures from the constants
 * here and takes only the multiple-notification flag from the SDK instance's push config, so
 * defaults built for different instances can differ in that field alone.
 */
package com.moengage.pushbase.model

import com.moengage.core.internal.model.SdkInstance

internal const val DEFAULT_VALUE_CAMPAIGN_TAG = "general"
internal const val DEFAULT_VALUE_SHOULD_IGNORE_INBOX = false
internal const val DEFAULT_VALUE_PUSH_TO_INBOX = false
internal const val DEFAULT_VALUE_IS_PERSISTENT = false
internal const val DEFAULT_VALUE_SHOULD_DISMISS_ON_CLICK = true
internal const val DEFAULT_VALUE_AUTO_DISMISS_TIME = -1L
internal const val DEFAULT_VALUE_LARGE_ICON_URL = ""
internal const val DEFAULT_VALUE_HAS_HTML_CONTENT = false

/**
 * The two trailing positional nulls land on notificationId and groupKey, and isRichPush keeps its
 * false default; isPinned is set to false inline, without a named constant.
 */
internal fun getDefaultValue(sdkInstance: SdkInstance) = AddOnFeatures(
    campaignTag = DEFAULT_VALUE_CAMPAIGN_TAG,
    shouldIgnoreInbox = DEFAULT_VALUE_SHOULD_IGNORE_INBOX,
    pushToInbox = DEFAULT_VALUE_PUSH_TO_INBOX,
    isPersistent = DEFAULT_VALUE_IS_PERSISTENT,
    isPinned = false,
    shouldDismissOnClick = DEFAULT_VALUE_SHOULD_DISMISS_ON_CLICK,
    autoDismissTime = DEFAULT_VALUE_AUTO_DISMISS_TIME,
    shouldShowMultipleNotification = sdkInstance.initConfig.push.meta.isMultipleNotificationInDrawerEnabled,
    largeIconUrl = DEFAULT_VALUE_LARGE_ICON_URL,
    hasHtmlContent = DEFAULT_VALUE_HAS_HTML_CONTENT,
    null,
    null,
)

data class AddOnFeatures(
    val campaignTag: String,
    val shouldIgnoreInbox: Boolean,
    val pushToInbox: Boolean,
    val isPersistent: Boolean,
    val isPinned: Boolean,
    val shouldDismissOnClick: Boolean,
    /** Epoch seconds at which the notification goes away; -1 for never. */
    val autoDismissTime: Long,
    val shouldShowMultipleNotification: Boolean,
    val largeIconUrl: String,
    val hasHtmlContent: Boolean,
    val notificationId: String?,
    val groupKey: String?,
    val isRichPush: Boolean = false
)
