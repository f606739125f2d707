/*
 * Handles a tap on a notification. With a payload and a known instance, it logs the click, removes
 * the notification when shouldDismissOnClick is set, passes the extras to the instance's handler
 * and queues deletion of cached images. It finishes in every case, so nothing stays on screen.
 */
package com.moengage.pushbase.activities

import android.app.Activity
import android.os.Bundle
import com.moengage.pushbase.internal.PushBaseInstanceProvider
import com.moengage.pushbase.internal.PushHelper
import com.moengage.pushbase.internal.deleteCachedImagesAsync
import com.moengage.pushbase.internal.getNotificationTagForCampaign
import com.moengage.pushbase.internal.removeNotificationFromDrawer
import com.moengage.pushbase.internal.repository.Parser

/**
 * Opened by a tap on a notification or on one of its action buttons; shows nothing itself.
 */
class PushTracker : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        val sdkInstance = extras?.let { PushHelper.getInstance().getSdkInstanceForPayload(it) }
        if (extras != null && sdkInstance != null) {
            PushHelper.getInstance().logNotificationClick(this, sdkInstance, intent)
            val payload = Parser(sdkInstance).parsePayload(extras)
            if (payload.addOnFeatures.shouldDismissOnClick) {
                removeNotificationFromDrawer(this, 17987, getNotificationTagForCampaign(payload))
            }
            PushBaseInstanceProvider.getNotificationHandlerForInstance(sdkInstance).onNotificationClick(this, extras)
            // true marks this as a click, so deleteCachedImages keeps the images of a persistent
            // notification.
            deleteCachedImagesAsync(this, sdkInstance, extras, true)
        }
        finish()
    }
}
