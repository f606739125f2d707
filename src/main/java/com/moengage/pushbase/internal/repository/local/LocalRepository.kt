package com.moengage.pushbase.internal.repository.local

import android.os.Bundle
import com.moengage.pushbase.model.NotificationPayload

/**
 * What the module keeps on the device for one instance.
 */
interface LocalRepository {
    fun clearData()

    fun storeLogStatus(status: Boolean)

    /** Marks the inbox entries of the payload's campaign clicked; returns how many were. */
    fun updateNotificationClick(pushPayload: Bundle): Int

    fun isSdkEnabled(): Boolean

    fun getPushPermissionRequestCount(): Int

    fun updatePushPermissionRequestCount(count: Int)

    /** The latest sent time stored for the notification id; 0 when none is. */
    fun getPreviousNotificationSentTime(notificationId: String): Long

    /** Blank when nothing was shown yet. */
    fun getLastShownNotificationTag(): String

    fun storeLastShownNotificationTag(notificationTag: String)

    fun getLastShownCampaignId(): String?

    fun storeCampaignData(campaignId: String, notificationId: String?, sentTime: Long): Long

    fun storeLastShownCampaignId(campaignId: String)

    /** Adds the campaign to the inbox. */
    fun storeCampaign(campaignPayload: NotificationPayload): Long

    fun doesCampaignExists(campaignId: String): Boolean

    fun getTemplateCampaignWithNotificationId(notificationId: String): NotificationPayload?

    fun getCampaignPayloadForCampaignId(campaignId: String): Bundle?

    /** Keeps a rich campaign's payload until expiryTime (epoch millis) to render it again. */
    fun storeRepostCampaignPayload(notificationPayload: NotificationPayload, expiryTime: Long): Long

    fun getTemplatePayload(campaignId: String): NotificationPayload?

    fun getCampaignPayloadsForActiveCampaigns(): List<Bundle>
}
