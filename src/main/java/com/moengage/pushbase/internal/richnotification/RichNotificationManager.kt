package com.moengage.pushbase.internal.richnotification

import android.content.Context
import android.os.Bundle
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.internal.model.NotificationMetaData
import com.moengage.pushbase.internal.model.RichPushTemplateState
import com.moengage.pushbase.model.NotificationPayload

/**
 * This object is entry point for rich notification module.
 */
internal object RichNotificationManager {
    private val tag = "PushBase_9.0.1_RichNotificationManager"

    /**
     * Handler can be null if the RichNotification module is not present in the app.
     */
    private var handler: RichNotificationHandler? = null

    /**
     * Runs once, on first access of the object, so the lookup is never retried; a module missing
     * at that point stays missing for the life of the process.
     */
    init {
        loadHandler()
    }

    private fun loadHandler() {
        try {
            val handlerClassName = "com.moengage.richnotification.internal.RichNotificationHandlerImpl"
            val classForName = Class.forName(handlerClassName)
            // Any failure to find, create or cast the class is caught below, leaving handler null;
            // every method then falls back to a no-op or a default result instead of throwing.
            handler = classForName.newInstance() as RichNotificationHandler
        } catch (t: Throwable) {
            Logger.print(LogLevel.INFO) { "$tag loadHandler() : RichNotification module not found." }
        }
    }

    /**
     * Returns true if the RichNotification module supports the template, false otherwise.
     */
    internal fun isTemplateSupported(
        context: Context, notificationPayload: NotificationPayload,
        sdkInstance: SdkInstance
    ): Boolean {
        // False when the module is absent, so callers treat every template as unsupported.
        return handler?.isTemplateSupported(context, notificationPayload, sdkInstance) ?: false
    }

    /**
     * Returns the RichPushTemplateState built by the RichNotification module, or a default state.
     */
    internal fun buildTemplate(
        context: Context, metaData: NotificationMetaData,
        sdkInstance: SdkInstance
    ): RichPushTemplateState {
        // Without the module a default-constructed state is returned, never null.
        return handler?.buildTemplate(context, metaData, sdkInstance) ?: RichPushTemplateState()
    }

    /**
     * Returns false if the RichNotification module is not present in the app.
     */
    fun hasModule(): Boolean {
        return handler != null
    }

    internal fun onNotificationDismissed(
        context: Context,
        payload: Bundle,
        sdkInstance: SdkInstance
    ) {
        handler?.onNotificationDismissed(context, payload, sdkInstance)
    }

    internal fun clearNotificationsAndCancelAlarms(context: Context, sdkInstance: SdkInstance) {
        handler?.clearNotificationsAndCancelAlarms(context = context, sdkInstance = sdkInstance)
    }

    internal fun getModuleInfo(): List<ModuleInfo> {
        return handler?.getModuleInfo() ?: listOf()
    }

    /**
     * Initialises the RichNotification module, if present.
     */
    internal fun initialise(context: Context, sdkInstance: SdkInstance) {
        handler?.initialise(context, sdkInstance)
    }

    internal fun cancelAlarm(context: Context, sdkInstance: SdkInstance, payload: Bundle) {
        handler?.cancelAlarm(context, sdkInstance, payload)
    }
}
