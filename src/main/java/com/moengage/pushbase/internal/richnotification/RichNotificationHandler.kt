/*
 * Defines the calls the push module makes into the rich-notification module: a support check,
 * template building over the module's builder, and cleanup on dismiss, clear or alarm cancel.
 * Every call gets its SdkInstance as an argument, so the implementation is not tied to one
 * instance.
 */
package com.moengage.pushbase.internal.richnotification

import android.content.Context
import android.os.Bundle
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.internal.model.NotificationMetaData
import com.moengage.pushbase.internal.model.RichPushTemplateState
import com.moengage.pushbase.model.NotificationPayload

/**
 * Implemented by the optional rich-notification module, which RichNotificationManager loads by name.
 */
interface RichNotificationHandler {
    fun isTemplateSupported(context: Context, payload: NotificationPayload, sdkInstance: SdkInstance): Boolean

    /**
     * The returned state says which custom layouts were applied and whether the backup template
     * must be rendered again.
     */
    fun buildTemplate(context: Context, metaData: NotificationMetaData, sdkInstance: SdkInstance): RichPushTemplateState

    fun onNotificationDismissed(context: Context, payload: Bundle, sdkInstance: SdkInstance)

    fun clearNotificationsAndCancelAlarms(context: Context, sdkInstance: SdkInstance)

    fun getModuleInfo(): List<ModuleInfo>

    fun initialise(context: Context, sdkInstance: SdkInstance)

    fun cancelAlarm(context: Context, sdkInstance: SdkInstance, payload: Bundle)
}
