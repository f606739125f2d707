/*
 * Returns a bitmap for an image URL. Under the MEMORY strategy it reads from and fills the shared
 * memory cache; under any other strategy it downloads on every call.
 */
package com.moengage.pushbase.internal

import android.graphics.Bitmap
import androidx.annotation.WorkerThread
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils

/**
 * @suppress
 */
public class ImageHelper(private val sdkInstance: SdkInstance) {
    private val tag = "PushBase_9.0.1_ImageHelper"
    /**
     * Each helper creates its own MemoryCache wrapper, but the map behind it is shared.
     */
    private val memoryCache = MemoryCache(sdkInstance)

    @WorkerThread
    public fun getBitmapFromUrl(url: String, cacheStrategy: CacheStrategy): Bitmap? {

        // Blank URLs return null without touching the cache or the network.
        if (url.isBlank()) {
            sdkInstance.logger.log { "$tag getBitmapFromUrl(): Image Url is Blank" }
            return null
        }

        if (cacheStrategy == CacheStrategy.MEMORY) {
            val bitmap = memoryCache.getBitmapFromUrl(url)
            if (bitmap != null) {
                return bitmap
            }
        }

        // Image was not served from the memory cache, download it
        sdkInstance.logger.log { "$tag getBitmapFromUrl(): Downloading Image - $url" }
        val bitmap = CoreUtils.downloadImageBitmap(url)
        // A failed download gives null, which is not cached, so the next call tries the download
        // again.
        if (bitmap != null && cacheStrategy == CacheStrategy.MEMORY) {
            memoryCache.saveImageInMemoryCache(url, bitmap)
        }
        return bitmap
    }
}
