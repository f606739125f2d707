package com.moengage.pushbase.model

/**
 * Data class holding a campaign's sent time and attributes.
 */
data class CampaignAttributes(
    val sentTime: Long,
    val attributes: Map<String, Any>
)
