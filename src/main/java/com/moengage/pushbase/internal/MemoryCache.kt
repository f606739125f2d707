/*
 * Stores downloaded bitmaps keyed by URL in one static map that every MemoryCache instance shares,
 * so all helpers in the process see the same entries. An entry stays until removeImageFromCache
 * drops it or a save under the same URL replaces it.
 */
package com.moengage.pushbase.internal

import android.graphics.Bitmap
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import java.util.HashMap

/**
 * @suppress
 */
public class MemoryCache(public val sdkInstance: SdkInstance) {

    private val tag = "PushBase_9.0.1_MemoryCache"

    internal fun getBitmapFromUrl(url: String): Bitmap? {
        return memoryCache[url].also {
            sdkInstance.logger.log { "$tag getBitmapFromUrl(): Cache for image $url exists - ${it != null}" }
        }
    }

    internal fun removeImageFromCache(url: String) {
        // Blank URLs are ignored here, while getBitmapFromUrl looks any URL up as-is.
        if (url.isBlank()) {
            sdkInstance.logger.log { "$tag removeImageFromCache(): Image Url is Blank" }
            return
        }

        // Failures are logged as errors and not rethrown to the caller.
        try {
            memoryCache.remove(url)
            sdkInstance.logger.log { "$tag removeImageFromCache(): Removing image from Cache -$url" }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(
                priority = LogLevel.ERROR,
                throwable = throwable,
                message = { "$tag removeImageFromCache() : " }
            )
        }
    }

    internal fun saveImageInMemoryCache(url: String, bitmap: Bitmap) {
        // Replaces any bitmap already stored under the same URL.
        memoryCache[url] = bitmap
        sdkInstance.logger.log { "$tag Saving image in Memory Cache - $url" }
    }

    public companion object {
        /**
         * This map is in the companion object, so there is one per class, not one per instance.
         */
        private val memoryCache = HashMap<String, Bitmap>()
    }
}
