/*
 * Attaches a big-picture style to a notification builder, preferring an animated image and falling
 * back to a static bitmap. buildNotificationWithBigPicture first calls applyAnimatedImageStyle,
 * which screens the URL, OS level, OEM block list and format, then gets a per-campaign cached or
 * freshly downloaded file through getAnimatedImageFile. If that gives null, applyStaticImageStyle
 * downloads a bitmap instead. The chosen style then gets its title and summary text before being
 * set on the builder.
 */
package com.moengage.pushbase.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.BigPictureStyle
import androidx.core.content.FileProvider
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.FileManager
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.pushbase.internal.model.TextContent
import com.moengage.pushbase.model.NotificationPayload
import java.io.File
import java.net.URL

class BigPictureNotificationBuilder(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {
    private val tag = "PushBase_9.0.1_BigPictureNotificationBuilder"

    fun buildNotificationWithBigPicture(
        builder: NotificationCompat.Builder,
        notificationPayload: NotificationPayload,
        textContent: TextContent
    ): Boolean {
        sdkInstance.logger.log { "$tag buildNotificationWithBigPicture: Attempting to add big picture style." }
        // The Elvis chain means the static image is downloaded only when the animated path returns
        // null; returning false leaves the builder's style unchanged.
        val style = applyAnimatedImageStyle(notificationPayload)
            ?: applyStaticImageStyle(notificationPayload) ?: run {
                sdkInstance.logger.log(LogLevel.INFO) { "$tag buildNotificationWithBigPicture: No valid image style found." }
                return false
            }

        style.run {
            setBigContentTitle(textContent.title)
            // On N and later the summary is always the message; below N a non-blank summary wins,
            // so a blank summary falls back to the message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setSummaryText(textContent.message)
            } else {
                if (textContent.summary.isNotBlank()) {
                    setSummaryText(textContent.summary)
                } else {
                    setSummaryText(textContent.message)
                }
            }
        }

        builder.setStyle(style)
        return true
    }

    private fun applyAnimatedImageStyle(notificationPayload: NotificationPayload): BigPictureStyle? {
        when {
            notificationPayload.animatedImgUrl.isNullOrBlank() -> {
                sdkInstance.logger.log { "$tag applyAnimatedImageStyle(): Animated Image URL is null or blank." }
                return null
            }

            // Animated images need API 34 or later; each early null here sends the caller on to
            // the static image path.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->{
                sdkInstance.logger.log { "$tag applyAnimatedImageStyle(): Animated Image not supported on current Android version." }
                return null
            }

            isOEMBlackListedForGif(sdkInstance) ->{
                sdkInstance.logger.log { "$tag applyAnimatedImageStyle(): Animated Image not supported on current OEM" }
                return null
            }

            !isValidAnimatedImageFormat(notificationPayload.animatedImgUrl) ->{
                sdkInstance.logger.log { "$tag applyAnimatedImageStyle(): Animated Image URL is not in a supported format , ${notificationPayload.animatedImgUrl}" }
                return null
            }

            else -> {

                val fileManager = FileManager(context, sdkInstance)

                // A null file means the download or cache lookup failed, and the static image path
                // is tried next.
                val file = getAnimatedImageFile( notificationPayload.animatedImgUrl, notificationPayload.campaignId, fileManager)
                    ?: run{
                        sdkInstance.logger.log { "$tag applyAnimatedImageStyle():  Cannot fetch animated image url" }
                        return null
                    }
                // This call sits outside any try block, so an exception from FileProvider reaches
                // the caller of buildNotificationWithBigPicture.
                val uriForFile = FileProvider.getUriForFile(
                    context, CoreUtils.getFileProviderAuthority(
                        context
                    ), file
                )
                sdkInstance.logger.log { "$tag applyAnimatedImageStyle(): Applied Big Picture with Animated Image : ${notificationPayload.animatedImgUrl}" }
                return BigPictureStyle().bigPicture(Icon.createWithFilePath(uriForFile.toString()))
            }
        }
    }

    private fun applyStaticImageStyle(notificationPayload: NotificationPayload): BigPictureStyle? {
        var bitmap: Bitmap? = null
        if (notificationPayload.imageUrl.isNullOrBlank()) {
            sdkInstance.logger.log {
                "$tag applyImageStyleIfExists(): Image Url is null or blank"
            }
            return null
        } else {
            // The download result may be null; that null is carried through the scaling step and
            // handled at the final let.
            bitmap = CoreUtils.downloadImageBitmap(notificationPayload.imageUrl)
        }

        // Scaling runs only on API 30 and below, and receives the bitmap even when it is null.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            bitmap = scaleLandscapeBitmap(context, bitmap)
        }

        return bitmap?.let { bitmapImage ->
            sdkInstance.logger.log {
                "buildImageNotification(): Applied Big Picture with Image : ${notificationPayload.imageUrl}"
            }
            BigPictureStyle().bigPicture(bitmapImage)
        } ?: run {
            sdkInstance.logger.log {
                "buildImageNotification(): Bitmap is null, cannot build Big Picture style"
            }
            null

        }
    }

    private fun getAnimatedImageFile(
        url: String,
        campaignId: String,
        fileManager: FileManager
    ): File? {
        return try {
            // The extension comes only from the URL suffix, so "a.gif?x=1" does not end with
            // ".gif" and is saved as "webp".
            val fileFormat = if (url.endsWith(".gif")) {
                "gif"
            } else {
                "webp"
            }
            // Naming the file by the SHA-256 of the full URL lets repeat notifications with the
            // same URL and campaign reuse the cached file, while each campaign directory keeps its
            // own copy.
            val fileName = "${CoreUtils.getSha256ForString(url)}.$fileFormat"

            if (fileManager.fileExistsInDirectory(campaignId, fileName)) {
                fileManager.getFileByName(campaignId, fileName)
            }else {
                // Any Throwable from opening the stream or saving the file is caught below and
                // turned into null.
                val inputStream = URL(url).openStream()
                fileManager.saveFile(campaignId, fileName, inputStream)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag  getAnimatedImageFile() : ${t.message}" }
            null
        }
    }
}
