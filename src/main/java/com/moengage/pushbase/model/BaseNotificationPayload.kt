/*
 * Base class holding a campaign id, its attributes and a raw Bundle for payload subclasses.
 */
package com.moengage.pushbase.model

import android.os.Bundle

abstract class BaseNotificationPayload(
    val campaignId: String,
    val campaignAttributes: CampaignAttributes,
    val payload: Bundle
)
