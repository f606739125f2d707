/*
 * When a swipe-away intent names a known instance, tells that instance's handler the notification
 * was cleared and queues deletion of its cached images.
 */
package com.moengage.pushbase.internal

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Started by a notification's delete intent when the user swipes it away.
 */
class MoEPushWorker : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == "ACTION_NOTIFICATION_CLEARED" && extras != null) {
            PushHelper.getInstance().getSdkInstanceForPayload(extras)?.let { sdkInstance ->
                PushBaseInstanceProvider.getNotificationHandlerForInstance(sdkInstance)
                    .notifyNotificationCleared(this, extras)
                deleteCachedImagesAsync(this, sdkInstance, extras)
            }
        }
        // Stops itself whatever the intent held, and START_NOT_STICKY means it is not restarted if
        // killed.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
