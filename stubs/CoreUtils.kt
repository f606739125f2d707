/*
 * Stand-in for the core SDK's utilities: time, device, main-thread posting, PendingIntents, image
 * download, hashing, JSON building and the SDK state check.
 */
package com.moengage.core.internal.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.moengage.core.LogLevel
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

private const val PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

fun currentMillis(): Long = System.currentTimeMillis()

fun deviceManufacturer(): String = Build.MANUFACTURER

fun deviceSDKVersion(): Int = Build.VERSION.SDK_INT

fun postOnMainThread(block: () -> Unit) {
    GlobalResources.mainThread.post(block)
}

fun getPendingIntentBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent =
    PendingIntent.getBroadcast(context, requestCode, intent, PENDING_INTENT_FLAGS)

class JsonBuilder {
    private val jsonObject = JSONObject()

    fun putString(key: String, value: String?): JsonBuilder = apply { jsonObject.put(key, value) }

    fun build(): JSONObject = jsonObject
}

object CoreUtils {
    private val uniqueNumber = AtomicInteger((currentMillis() % 100_000).toInt())

    /**
     * False while the server has disabled the SDK for this instance.
     */
    fun canProcessRequestInCurrentState(context: Context, sdkInstance: SdkInstance): Boolean =
        sdkInstance.remoteConfig.isAppEnabled

    fun getUniqueNumber(): Int = uniqueNumber.incrementAndGet()

    fun getPendingIntentService(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getService(context, requestCode, intent, PENDING_INTENT_FLAGS)

    fun getPendingIntentActivity(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, PENDING_INTENT_FLAGS)

    fun getPendingIntentBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        com.moengage.core.internal.utils.getPendingIntentBroadcast(context, requestCode, intent)

    fun downloadImageBitmap(url: String): Bitmap? {
        return try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "CoreUtils downloadImageBitmap() : $url" }
            null
        }
    }

    fun getFileProviderAuthority(context: Context): String = "${context.packageName}.pushbase.fileprovider"

    fun getSha256ForString(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
