package com.moengage.pushbase.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.moengage.campaigns.core.internal.utils.fetchAndSaveFile
import com.moengage.campaigns.core.internal.utils.fetchBitmap
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.FileManager
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.pushbase.internal.model.TextContent
import com.moengage.pushbase.model.NotificationPayload
import java.io.File

internal class BigPictureNotificationBuilder(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) {
    private val tag = "PushBase_9.7.0_BigPictureNotificationBuilder"

    /**
     * Builds a Notification with a Big Picture style.
     *
     * @param builder The NotificationCompat.Builder instance to configure with the Big Picture style.
     * @param notificationPayload The NotificationPayload containing image URLs and other notification data.
     * @param textContent The TextContent containing the title and message for the notification.
     * @return true if the Big Picture style was successfully applied, false otherwise.
     */
    fun buildNotificationWithBigPicture(
        builder: NotificationCompat.Builder,
        notificationPayload: NotificationPayload,
        textContent: TextContent,
    ): Boolean {
        sdkInstance.logger.log {
            "$tag buildNotificationWithBigPicture: Attempting to add big picture style."
        }

        // The animated image takes precedence. The static image is tried only when the animated
        // path returns null for any reason, so a payload carrying both URLs still gets one style.
        val style = applyAnimatedImageStyle(notificationPayload) ?: applyStaticImageStyle(notificationPayload)

        // Returning false leaves the builder without any style set.
        if (style == null) {
            sdkInstance.logger.log(LogLevel.INFO) {
                "$tag buildNotificationWithBigPicture: No valid image style found."
            }
            return false
        }

        style.setBigContentTitle(textContent.title)
        // From API 24 onward the summary line is always the message. Below that, a non-blank
        // summary wins and the message is the fallback.
        if (CoreUtils.deviceSDKVersion() >= 24) {
            style.setSummaryText(textContent.message)
        } else {
            if (textContent.summary.isNotBlank()) {
                style.setSummaryText(textContent.summary)
            } else {
                style.setSummaryText(textContent.message)
            }
        }

        builder.setStyle(style)
        return true
    }

    /**
     * Returns a BigPictureStyle with an animated image.
     *
     * Returns null if the animated image URL is null or blank, the Android version or OEM does not
     * support animated images, the URL is not in a supported format or the image file cannot be fetched.
     */
    private fun applyAnimatedImageStyle(notificationPayload: NotificationPayload): NotificationCompat.BigPictureStyle? {
        // Checks run in order and the first match returns null. The file is fetched only after the
        // URL, OS version, OEM and format checks all pass.
        return when {
            notificationPayload.animatedImgUrl.isNullOrBlank() -> {
                sdkInstance.logger.log {
                    "$tag applyAnimatedImageStyle(): Animated Image URL is null or blank."
                }
                null
            }

            // Animated images are attempted only on Android 14 (UPSIDE_DOWN_CAKE) and above.
            CoreUtils.deviceSDKVersion() < Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                sdkInstance.logger.log {
                    "$tag applyAnimatedImageStyle(): Animated Image not supported on current Android version."
                }
                null
            }

            sdkInstance.isOEMBlackListedForGif() -> {
                sdkInstance.logger.log {
                    "$tag applyAnimatedImageStyle(): Animated Image not supported on current OEM"
                }
                null
            }

            isValidAnimatedImageFormat(notificationPayload.animatedImgUrl).not() -> {
                sdkInstance.logger.log {
                    "$tag applyAnimatedImageStyle(): Animated Image URL is not in a supported format , ${notificationPayload.animatedImgUrl}"
                }
                null
            }

            else -> {
                // The campaign id is the directory name, so cached files are grouped per campaign.
                val animatedImageFile = notificationPayload.run {
                    animatedImgUrl?.getAnimatedImageFile(
                        campaignId,
                        FileManager(context, sdkInstance)
                    )
                } ?: run {
                    sdkInstance.logger.log {
                        "$tag applyAnimatedImageStyle():  Cannot fetch animated image url"
                    }
                    return null
                }

                // The file must lie under a path exposed by the app's FileProvider authority,
                // otherwise getUriForFile throws IllegalArgumentException.
                val animatedImgUri = FileProvider.getUriForFile(
                    context,
                    CoreUtils.getFileProviderAuthority(context),
                    animatedImageFile
                )

                sdkInstance.logger.log {
                    "$tag applyAnimatedImageStyle(): Applied Big Picture with Animated Image : ${notificationPayload.animatedImgUrl}"
                }
                NotificationCompat.BigPictureStyle()
                    .bigPicture(Icon.createWithFilePath(animatedImgUri.toString()))
                    .setContentDescription(notificationPayload.animatedImageAccessibilityData?.contentDescription)
            }
        }
    }

    /**
     * Returns a BigPictureStyle with a static image if the image URL is valid.
     *
     * This function attempts to fetch the image from the URL and applies it to the BigPictureStyle builder.
     * If the image URL is null or blank, or if the image cannot be fetched, it returns null.
     */
    @SuppressLint("NewApi")
    private fun applyStaticImageStyle(notificationPayload: NotificationPayload): NotificationCompat.BigPictureStyle? {
        if (notificationPayload.imageUrl.isNullOrBlank()) {
            sdkInstance.logger.log {
                "$tag applyImageStyleIfExists(): Image Url is null or blank"
            }
            return null
        }

        // The fetch result may be null. Scaling on Android 11 and below runs before the null
        // check, so it receives that result as is.
        var imageBitmap: Bitmap? = fetchBitmap(
            sdkInstance.initConfig.networkRequestConfig.domainConfig,
            notificationPayload.imageUrl
        )
        // Scale image for Android 11 and below
        if (CoreUtils.deviceSDKVersion() <= Build.VERSION_CODES.R) {
            imageBitmap = scaleLandscapeBitmap(context, imageBitmap)
        }
        // Null here covers both a failed fetch and a null result from scaling.
        if (imageBitmap == null) {
            sdkInstance.logger.log {
                "buildImageNotification(): Bitmap is null, cannot build Big Picture style"
            }
            return null
        }
        sdkInstance.logger.log {
            "buildImageNotification(): Applied Big Picture with Image : ${notificationPayload.imageUrl}"
        }
        val bigPictureStyle = NotificationCompat.BigPictureStyle()
            .bigPicture(imageBitmap)

        // Content description is applied on Android 12 and above
        if (CoreUtils.deviceSDKVersion() >= Build.VERSION_CODES.S) {
            bigPictureStyle.setContentDescription(notificationPayload.imageAccessibilityData?.contentDescription)
        }
        return bigPictureStyle
    }

    /**
     * Fetches the animated image file from the local directory or downloads it if it doesn't exist.
     */
    private fun String.getAnimatedImageFile(campaignId: String, fileManager: FileManager): File? {
        // Any throwable from hashing, file lookup or download is logged and becomes null, so the
        // caller falls back to the static image.
        try {
            // The match is case-sensitive. Every URL not ending in ".gif", including ".GIF", is
            // stored with the webp extension.
            val fileExtension = if (endsWith(".gif")) "gif" else "webp"
            // The name is the SHA-256 of the full URL, so the same URL within one campaign reuses
            // the file already saved instead of downloading again.
            val fileName = "${CoreUtils.getSha256ForString(this)}.$fileExtension"
            return if (fileManager.fileExistsInDirectory(campaignId, fileName)) {
                fileManager.getFileByName(campaignId, fileName)
            } else {
                context.fetchAndSaveFile(
                    sdkInstance = sdkInstance,
                    url = this,
                    directoryName = campaignId,
                    filename = fileName
                )
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) {
                "$tag  getAnimatedImageFile() : ${throwable.message}"
            }
        }
        return null
    }

}
