package com.moengage.pushbase.internal

import com.moengage.core.internal.model.InitConfig
import com.moengage.pushbase.model.NotificationPayload

internal class Evaluator {

    /**
     * A payload can be shown only with a campaign id, a title and a message.
     */
    fun isValidPayload(payload: NotificationPayload): Boolean =
        payload.campaignId.isNotBlank() && payload.text.title.isNotBlank() && payload.text.message.isNotBlank()

    /**
     * Android shows no notification without a small icon.
     */
    fun hasMetaDataForShowingPush(initConfig: InitConfig): Boolean = initConfig.push.meta.smallIcon != -1

    fun isSilentNotification(payload: NotificationPayload): Boolean =
        "gcm_silentNotification" == payload.notificationType
}
