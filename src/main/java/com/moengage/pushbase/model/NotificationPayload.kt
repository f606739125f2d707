package com.moengage.pushbase.model

import android.os.Bundle
import org.json.JSONObject

/**
 * A push payload as the module reads it; [payload] is the Bundle it was parsed from, not a copy.
 */
class NotificationPayload(
    campaignId: String,
    campaignAttributes: CampaignAttributes,
    payload: Bundle,
    val notificationType: String,
    val text: NotificationText,
    val imageUrl: String?,
    val animatedImgUrl: String?,
    var channelId: String,
    val actionButtons: List<ActionButton>,
    val addOnFeatures: AddOnFeatures
) : BaseNotificationPayload(campaignId, campaignAttributes, payload)

data class NotificationText(val title: String, val message: String, val summary: String)

/**
 * A button is skipped when it has no [action].
 */
data class ActionButton(val title: String, val actionId: String, val action: JSONObject?)
