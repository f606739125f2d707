package com.moengage.pushbase.internal.model

import android.content.Intent
import androidx.core.app.NotificationCompat
import com.moengage.pushbase.model.NotificationPayload

data class TextContent(val title: CharSequence, val message: CharSequence, val summary: CharSequence)

data class RichPushTemplateState(
    val hasCustomCollapsedTemplate: Boolean = false,
    val hasCustomExpandedTemplate: Boolean = false,
    val shouldReRenderBackupTemplate: Boolean = false
)

/**
 * What the rich module needs to build a template over the notification the module built.
 */
class NotificationMetaData(
    val payload: NotificationPayload,
    val notificationBuilder: NotificationCompat.Builder,
    val clickIntent: Intent
)
