package com.moengage.pushbase.internal

/**
 * Determines whether a campaign can be shown in the current environment based on the workspace ID.
 *
 * The logic is as follows:
 * - If the workspace ID is null or blank, the campaign should not be shown.
 * - If the workspace ID ends with "_DEBUG" and the SDK is in the test environment, the campaign can be shown.
 * - If the workspace ID does not end with "_DEBUG" and the SDK is not in the test environment, the campaign can be shown.
 * - In all other cases, the campaign should not be shown.
 */

internal fun canShowCampaignInEnvironment(
    workspaceId: String?,
    isTestEnvironment: Boolean,
    isDebugBuild: Boolean
): Boolean {
    // A null or blank workspace id never shows a campaign, whatever the flags are.
    if (workspaceId.isNullOrBlank())
        return false
    val isWorkspaceDebug = workspaceId.endsWith("_DEBUG")

    // A campaign shows only when the "_DEBUG" suffix (case-sensitive) agrees with the test flag.
    // For example, "abc_DEBUG" with test true shows, while "abc" with test true does not.
    return when {
        isWorkspaceDebug && isTestEnvironment -> {
            true
        }

        !isWorkspaceDebug && !isTestEnvironment -> {
            true
        }

        else -> {
            false
        }
    }
}
