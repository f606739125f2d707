/*
 * Exposes push-related local storage through one object that implements the same LocalRepository
 * interface it wraps. Each override passes its arguments unchanged to the injected localRepository
 * and returns that result as is, so stored data, exceptions and threading all come from the
 * wrapped implementation. Nothing is cached or held here beyond the two constructor references.
 */
package com.moengage.pushbase.internal.repository

import android.os.Bundle
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.internal.repository.local.LocalRepository
import com.moengage.pushbase.model.NotificationPayload

/**
 * Because this class both wraps and implements LocalRepository, it can stand in wherever the
 * interface is expected; an interface method that is not overridden here would never reach
 * localRepository.
 */
class PushBaseRepository(
    private val localRepository: LocalRepository,
    private val sdkInstance: SdkInstance
) : LocalRepository {
    override fun clearData() {
        localRepository.clearData()
    }

    override fun storeLogStatus(status: Boolean) {
        localRepository.storeLogStatus(status)
    }

    /**
     * The Int result comes straight from the wrapped repository and is neither checked nor
     * interpreted here.
     */
    override fun updateNotificationClick(pushPayload: Bundle): Int {
        return localRepository.updateNotificationClick(pushPayload)
    }

    override fun isSdkEnabled(): Boolean {
        return localRepository.isSdkEnabled()
    }

    override fun getPushPermissionRequestCount(): Int {
        return localRepository.getPushPermissionRequestCount()
    }

    override fun updatePushPermissionRequestCount(count: Int) {
        localRepository.updatePushPermissionRequestCount(count)
    }

    override fun getPreviousNotificationSentTime(notificationId: String): Long {
        return localRepository.getPreviousNotificationSentTime(notificationId)
    }

    override fun getLastShownNotificationTag(): String {
        return localRepository.getLastShownNotificationTag()
    }

    override fun storeLastShownNotificationTag(notificationTag: String) {
        localRepository.storeLastShownNotificationTag(notificationTag)
    }

    /**
     * A null from the wrapped repository is passed on, so callers must handle the case where no
     * campaign id was stored.
     */
    override fun getLastShownCampaignId(): String? {
        return localRepository.getLastShownCampaignId()
    }

    override fun storeCampaignData(
        campaignId: String,
        notificationId: String?,
        sentTime: Long
    ): Long {
        return localRepository.storeCampaignData(campaignId, notificationId, sentTime)
    }

    override fun storeLastShownCampaignId(campaignId: String) {
        localRepository.storeLastShownCampaignId(campaignId)
    }

    override fun storeCampaign(campaignPayload: NotificationPayload): Long {
        return  localRepository.storeCampaign(campaignPayload)
    }

    override fun doesCampaignExists(campaignId: String): Boolean {
        return localRepository.doesCampaignExists(campaignId)
    }

    /**
     * Returns null whenever the wrapped lookup does, with no fallback to getTemplatePayload or any
     * other lookup.
     */
    override fun getTemplateCampaignWithNotificationId(notificationId: String): NotificationPayload? {
        return localRepository.getTemplateCampaignWithNotificationId(notificationId)
    }

    override fun getCampaignPayloadForCampaignId(campaignId: String): Bundle? {
        return localRepository.getCampaignPayloadForCampaignId(campaignId)
    }

    override fun storeRepostCampaignPayload(notificationPayload: NotificationPayload, expiryTime: Long): Long {
        return localRepository.storeRepostCampaignPayload(notificationPayload, expiryTime)
    }

    override fun getTemplatePayload(campaignId: String): NotificationPayload? {
        return localRepository.getTemplatePayload(campaignId)
    }

    /**
     * The list is the wrapped repository's own result, returned without filtering or copying.
     */
    override fun getCampaignPayloadsForActiveCampaigns(): List<Bundle> {
        return localRepository.getCampaignPayloadsForActiveCampaigns()
    }

}
