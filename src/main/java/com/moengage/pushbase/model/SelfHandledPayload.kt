/*
 * Concrete payload subtype that passes all three values unchanged to the base class.
 */
package com.moengage.pushbase.model

import android.os.Bundle

class SelfHandledPayload(
    campaignId: String,
    campaignAttributes: CampaignAttributes,
    payload: Bundle
) : BaseNotificationPayload(
    campaignId,
    campaignAttributes,
    payload
) {
    /**
     * The string shows the campaign id and the Bundle but leaves out campaignAttributes.
     */
    override fun toString(): String {
        return "SelfHandledPayload(campaignId='$campaignId', payload=$payload)"
    }
}
