/*
 * Accepts ids ending "_DEBUG" only on debug builds and all other ids only on non-debug builds.
 */
package com.moengage.pushbase.internal

public fun canShowCampaignInEnvironment(
    workspaceId: String?,
    isTestEnvironment: Boolean,
    isDebugBuild: Boolean
): Boolean {
    // Null or blank ids never pass.
    if (workspaceId.isNullOrBlank()) {
        return false
    } else if (workspaceId.endsWith("_DEBUG") && isDebugBuild) {
        return true
    } else {
        return (!workspaceId.endsWith("_DEBUG") && !isDebugBuild)
    }
}
