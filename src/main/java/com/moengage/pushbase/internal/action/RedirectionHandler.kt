package com.moengage.pushbase.internal.action

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.internal.addPayloadToUri
import com.moengage.pushbase.internal.getActionsFromBundle
import com.moengage.pushbase.internal.removeNotificationFromDrawer

/**
 * Does what a click asks for: each action in the payload's moe_action, or, with none, opens the
 * app's launcher activity with the payload as extras.
 */
internal class RedirectionHandler(private val sdkInstance: SdkInstance) {
    private val tag = "PushBase_9.0.1_RedirectionHandler"

    fun onHandleRedirection(activity: Activity, payload: Bundle) {
        val actions = getActionsFromBundle(payload)
        if (actions.length() == 0) {
            val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: run {
                sdkInstance.logger.log { "$tag onHandleRedirection() : No launcher activity." }
                return
            }
            activity.startActivity(launchIntent.putExtras(payload))
            return
        }
        for (index in 0 until actions.length()) {
            val action = actions.getJSONObject(index)
            sdkInstance.logger.log { "$tag onHandleRedirection() : Action: $action" }
            when (action.getString("name")) {
                // "value" is the tag of the notification to remove
                "dismiss" -> removeNotificationFromDrawer(activity, 17987, action.getString("value"))
                // "value" is a deep link or web address; the payload goes along as query parameters
                "navigate" -> {
                    val uriBuilder = Uri.parse(action.getString("value")).buildUpon()
                    addPayloadToUri(uriBuilder, payload)
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uriBuilder.build()))
                }
                else -> sdkInstance.logger.log { "$tag onHandleRedirection() : Unknown action." }
            }
        }
    }
}
