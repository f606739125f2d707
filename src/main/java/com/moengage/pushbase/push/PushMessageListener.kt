package com.moengage.pushbase.push

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.moengage.pushbase.model.NotificationPayload

/**
 * Hooks an app overrides to follow or change how pushes are shown and handled. The defaults show
 * every notification the module builds and leave clicks to the module.
 */
open class PushMessageListener {

    open fun onNotificationReceived(context: Context, payload: Bundle) {}

    open fun isNotificationRequired(context: Context, payload: Bundle): Boolean = true

    /**
     * A builder returned here is posted as is, in place of the one the module builds.
     */
    open fun onCreateNotification(context: Context, notificationPayload: NotificationPayload): NotificationCompat.Builder? = null

    open fun customizeNotificationBuilder(builder: NotificationCompat.Builder, context: Context, message: NotificationPayload) {}

    open fun customizeNotification(notification: Notification, context: Context, payload: Bundle) {}

    open fun onPostNotificationReceived(context: Context, payload: Bundle) {}

    /**
     * Returning true means the app handled the click and the module opens nothing.
     */
    open fun onNotificationClick(activity: Activity, payload: Bundle): Boolean = false

    open fun onNotificationCleared(context: Context, payload: Bundle) {}
}
