/*
 * Builds a NotificationPayload from a push payload Bundle. parsePayload reads the top-level
 * strings from the Bundle, passes the gcm_actions JSON string to parseActionButtons and the
 * moeFeatures JSON string to parseAddOnFeatures, and the latter fills each feature from that JSON
 * or from the defaults for sdkInstance. The only state kept is sdkInstance, so calls need no
 * order. Malformed JSON in either string makes the JSONArray or JSONObject constructor throw a
 * JSONException, which leaves parsePayload uncaught.
 */
package com.moengage.pushbase.internal.repository

import android.os.Bundle
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.internal.getGroupKeyFromMoEFeatures
import com.moengage.pushbase.internal.getNotificationIdFromMoEFeatures
import com.moengage.pushbase.model.ActionButton
import com.moengage.pushbase.model.AddOnFeatures
import com.moengage.pushbase.model.CampaignAttributes
import com.moengage.pushbase.model.NotificationPayload
import com.moengage.pushbase.model.NotificationText
import com.moengage.pushbase.model.getDefaultValue
import org.json.JSONArray
import org.json.JSONObject

//Constants
const val PUSH_NOTIFICATION_ID_KEY = "nId"
/**
 * Top-level keys without a modifier are public, so other code reads the same payload field names;
 * the private keys below can only be used in this file.
 */
const val PUSH_NOTIFICATION_SENT_TIME_KEY = "sent_epoch_time"
const val PUSH_NOTIFICATION_GROUP_KEY = "gKey"
/**
 * The action_* keys and name are read from each button object, the gcm_* keys from the Bundle
 * itself, and the rest from the moeFeatures JSON object.
 */
private const val KEY_ACTION_ID = "action_id"
private const val NOTIFICATION_ACTION_BUTTONS = "gcm_actions"
private const val KEY_ACTION_TITLE = "action_title"
private const val KEY_ACTION_ICON = "action_icon"
private const val NOTIFICATION_CAMPAIGN_ID = "gcm_campaign_id"
private const val AUTO_DISMISS = "autoDismiss"
private const val IS_PERSISTENT = "isPersistent"
private const val PUSH_TO_INBOX = "pushToInbox"
private const val IGNORE_INBOX = "ignoreInbox"
private const val MESSAGE_TAG = "msgTag"
private const val SHOW_MULTIPLE_NOTIFICATIONS = "showMultipleNotification"
private const val NOTIFICATION_LARGE_ICON = "largeIcon"
private const val DISMISS_ON_CLICK = "dismissOnClick"
private const val ANDROID = "android"
private const val DEFAULT_TEXT_HAS_HTML = "hasHtmlText"
private const val NOTIFICATION_TYPE = "gcm_notificationType"
private const val NOTIFICATION_TITLE = "gcm_title"
private const val NOTIFICATION_MESSAGE = "gcm_message"
private const val NOTIFICATION_SUMMARY = "gcm_summary"
private const val NOTIFICATION_IMAGE_URL = "gcm_image_url"
private const val NOTIFICATION_ANIMATED_IMAGE_URL = "gcm_animated_image_url"
private const val NOTIFICATION_CHANNEL_ID = "gcm_channel_id"
private const val MOE_FEATURES = "moeFeatures"
private const val RICH_PUSH = "richPush"
private const val KEY_ACTION_NAME = "name"
const val PUSH_DATA_SYNC_KEY = "moe_sync"
const val PUSH_LOG_STATUS_KEY = "moe_enable_logs"

/**
 * Reads a push payload Bundle; a missing text or id reads as blank, and a feature missing from
 * moeFeatures takes its default from getDefaultValue.
 */
class Parser(private val sdkInstance: SdkInstance) {

    /**
     * A sent_epoch_time that is missing or not numeric becomes 0L through toLongOrNull, so "17x"
     * gives 0 while "1700" gives 1700. The channel falls back to moe_default_channel, and both
     * image URLs stay null when absent.
     */
    fun parsePayload(payload: Bundle): NotificationPayload {
        // A missing moeFeatures reads as "{}", so every feature then takes its default.
        return NotificationPayload(
            payload.getString(NOTIFICATION_CAMPAIGN_ID, ""),
            CampaignAttributes(payload.getString(PUSH_NOTIFICATION_SENT_TIME_KEY)?.toLongOrNull() ?: 0L, emptyMap()),
            payload,
            payload.getString(NOTIFICATION_TYPE, ""),
            NotificationText(
                payload.getString(NOTIFICATION_TITLE, ""),
                payload.getString(NOTIFICATION_MESSAGE, ""),
                payload.getString(NOTIFICATION_SUMMARY, "")
            ),
            payload.getString(NOTIFICATION_IMAGE_URL),
            payload.getString(NOTIFICATION_ANIMATED_IMAGE_URL),
            payload.getString(NOTIFICATION_CHANNEL_ID, "moe_default_channel"),
            parseActionButtons(payload.getString(NOTIFICATION_ACTION_BUTTONS)),
            parseAddOnFeatures(JSONObject(payload.getString(MOE_FEATURES, "{}")))
        )
    }

    /**
     * A null string reads as an empty array and gives an empty list.
     */
    private fun parseActionButtons(actions: String?): List<ActionButton> {
        val buttons = JSONArray(actions ?: "[]")
        // Button order in the list follows the array indexes.
        return (0 until buttons.length()).map { index ->
            val button = buttons.getJSONObject(index)
            // getString throws when action_title or action_id is absent, which fails the whole
            // parse. The raw button object is kept only when it has a name key. For example,
            // {"action_title":"Buy","action_id":"a1"} gives a button with null as its third value.
            ActionButton(
                button.getString(KEY_ACTION_TITLE),
                button.getString(KEY_ACTION_ID),
                if (button.has(KEY_ACTION_NAME)) button else null
            )
        }
    }

    private fun parseAddOnFeatures(moeFeatures: JSONObject): AddOnFeatures {
        // The defaults are fetched once per call and supply the fallback value for every opt*
        // lookup below.
        val defaults = getDefaultValue(sdkInstance)
        // isPinned is never read from the payload and always comes from the defaults.
        // notificationId and groupKey are taken from the helper functions rather than from the
        // defaults. optBoolean also accepts the strings "true" and "false", and optLong coerces
        // other numeric values.
        return AddOnFeatures(
            campaignTag = moeFeatures.optString(MESSAGE_TAG, defaults.campaignTag),
            shouldIgnoreInbox = moeFeatures.optBoolean(IGNORE_INBOX, defaults.shouldIgnoreInbox),
            pushToInbox = moeFeatures.optBoolean(PUSH_TO_INBOX, defaults.pushToInbox),
            isPersistent = moeFeatures.optBoolean(IS_PERSISTENT, defaults.isPersistent),
            isPinned = defaults.isPinned,
            shouldDismissOnClick = moeFeatures.optBoolean(DISMISS_ON_CLICK, defaults.shouldDismissOnClick),
            autoDismissTime = moeFeatures.optLong(AUTO_DISMISS, defaults.autoDismissTime),
            shouldShowMultipleNotification =
                moeFeatures.optBoolean(SHOW_MULTIPLE_NOTIFICATIONS, defaults.shouldShowMultipleNotification),
            largeIconUrl = moeFeatures.optString(NOTIFICATION_LARGE_ICON, defaults.largeIconUrl),
            hasHtmlContent = moeFeatures.optBoolean(DEFAULT_TEXT_HAS_HTML, defaults.hasHtmlContent),
            notificationId = getNotificationIdFromMoEFeatures(moeFeatures),
            groupKey = getGroupKeyFromMoEFeatures(moeFeatures),
            isRichPush = moeFeatures.optBoolean(RICH_PUSH, defaults.isRichPush)
        )
    }
}
