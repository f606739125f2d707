package com.moengage.pushbase.internal.repository

//Constants
const val PUSH_NOTIFICATION_ID_KEY = "nId"
/**
 * Top-level keys without a modifier are public, so other code reads the same payload field names;
 * the private keys below can only be used in this file.
 */
const val PUSH_NOTIFICATION_SENT_TIME_KEY = "sent_epoch_time"
const val PUSH_NOTIFICATION_GROUP_KEY = "gKey"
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
private const val DO_NOT_CANCEL = "dismissOnClick"
private const val ANDROID = "android"
private const val DEFAULT_TEXT_HAS_HTML = "hasHtmlText"
