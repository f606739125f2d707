package com.moengage.pushbase.internal

import android.content.Context
import android.os.Build
import com.moengage.core.exceptions.ModuleMissingError
import com.moengage.core.internal.debugger.validate
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.pushbase.internal.model.RichPushTemplateState
import com.moengage.pushbase.internal.richnotification.RichNotificationManager
import com.moengage.pushbase.model.NotificationPayload

/**
 * @suppress
 */
public class ConditionValidator(private val sdkInstance: SdkInstance) {
    private val tag = "PushBase_9.0.1_ConditionValidator"

    /**
     * Checks if a notification can be shown in the current SDK state
     *
     * @param context [Context]
     *
     * @return [Boolean]
     */
    public fun canShowPushNotificationInCurrentState(context: Context): Boolean {
        sdkInstance.logger.log { "$tag canShowPushNotificationInCurrentState() : Check if notification can be shown in current state." }
        // Delegates entirely to the core state check, so push display follows the same gating as
        // other SDK requests.
        return CoreUtils.canProcessRequestInCurrentState(context, sdkInstance)
    }

    /**
     * Checks the minimum criteria for displaying a notification
     *
     * @param payload [NotificationPayload]
     *
     * @return [Boolean]
     */
    public fun hasMinimumDisplayCriteriaMet(payload: NotificationPayload): Boolean {
        sdkInstance.logger.log { "$tag hasMinimumDisplayCriteriaMet() : Validating minimum display criteria, campaign-id: ${payload.campaignId}" }
        // Payload validity is checked before the metadata check. A return inside apply leaves this
        // whole function, so the first failing check ends evaluation with false.
        Evaluator().apply {
            if (!isValidPayload(payload)) {
                sdkInstance.logger.log { "$tag hasMinimumDisplayCriteriaMet() : Not a valid payload." }
                return false
            }

            if (!hasMetaDataForShowingPush(sdkInstance.initConfig)) {
                sdkInstance.logger.log { "$tag hasMinimumDisplayCriteriaMet() : required meta to display push is missing" }
                return false
            }
        }

        sdkInstance.logger.log { "$tag hasMinimumDisplayCriteriaMet() : Minimum display criteria met, campaign-id: ${payload.campaignId}" }
        return true
    }

    /**
     * Checks if the current campaign is already shown.
     *
     * @param context [Context]
     * @param payload [NotificationPayload]
     *
     * @return [Boolean] true if already shown
     */
    public fun isCampaignAlreadyShown(context: Context, payload: NotificationPayload): Boolean {
        sdkInstance.logger.log { "$tag isCampaignAlreadyShown() : Checking if campaign is shown, campaign-id: ${payload.campaignId}" }

        val repository = PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance)

        // A re-notification skips the duplicate check, so an already stored campaign id can be
        // shown again. Otherwise any stored campaign id counts as already shown.
        if (!isReNotification(payload.payload) && repository.doesCampaignExists(payload.campaignId)) {
            sdkInstance.logger.log { "$tag isCampaignAlreadyShown() : Campaign already shown, ignoring. campaign-id: ${payload.campaignId}" }
            return true
        }

        sdkInstance.logger.log { "$tag isCampaignAlreadyShown() : Campaign is not shown yet, will try to show, campaign-id: ${payload.campaignId}" }
        return false
    }

    /**
     * Checks if the previous campaign should be dismissed before showing a notification.
     *
     * @return `true` if the previous campaign should be dismissed, `false` otherwise.
     */
    public fun shouldDismissPreviousCampaign(context: Context, payload: NotificationPayload): Boolean {
        sdkInstance.logger.log { "$tag shouldDismissPreviousCampaign() : Checking if previous campaign should be dismissed, campaign-id: ${payload.campaignId}" }
        // A missing stored id becomes an empty string before comparing. For example, stored "A"
        // and incoming "B" gives true, while the same id on both sides gives false.
        val lastShownCampaignId =
            PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance).getLastShownCampaignId() ?: ""

        // Return true if the lastShownCampaignId is not equal to the current campaign Id
        return (lastShownCampaignId != payload.campaignId).also {
            sdkInstance.logger.log { "$tag shouldDismissPreviousCampaign() : should previous campaign be dismissed? $it" }
        }
    }

    /**
     *  To determine whether a template is supported, we need to consider several factors. 
     *  1. Is the payload valid for rich notification?,
     *  2. Is the module available?
     *  3. Is the template supported by the rich notification module?
     * 
     *  This function evaluates these conditions and returns a boolean value indicating 
     *  whether the template is supported
     */
    public fun isTemplateSupported(context: Context, payload: NotificationPayload): Boolean =
        (payload.addOnFeatures.isRichPush
            && RichNotificationManager.hasModule()
            && RichNotificationManager.isTemplateSupported(context, payload, sdkInstance)).also {
            sdkInstance.logger.log {
                "$tag isTemplateSupported() : isTemplateSupported? $it"
            }
        }.also {
            // The && chain short-circuits, so template support is queried only when rich push is
            // set and the module exists. validate reports ModuleMissingError only for rich push
            // without the module, and it leaves the returned value unchanged.
            validate(
                ModuleMissingError("Rich Notification module is missing which is required to display the push template"),
                { payload.addOnFeatures.isRichPush && !RichNotificationManager.hasModule() })
        }

    /**
     * Requires the persistent flag and at least one custom template. From Android 12 (S) on, a
     * custom expanded template is also required; below S, a custom collapsed template alone
     * suffices.
     */
    public fun shouldMakeNotificationPersistent(
        payload: NotificationPayload,
        state: RichPushTemplateState
    ): Boolean =
        (payload.addOnFeatures.isPersistent
            && isTemplateUpdateRequired(state)
            && (state.hasCustomExpandedTemplate || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)).also {
            sdkInstance.logger.log {
                "$tag shouldMakeNotificationPersistent() : should make notification persistent? $it"
            }
        }

    /**
     * True when either custom template is present; a template with neither needs no update.
     */
    public fun isTemplateUpdateRequired(state: RichPushTemplateState): Boolean {
        return (state.hasCustomCollapsedTemplate || state.hasCustomExpandedTemplate).also {
            sdkInstance.logger.log {
                "$tag isTemplateUpdateRequired() : is template update required? $it"
            }
        }
    }

    /**
     * The debug-build state comes from GlobalState rather than from the caller.
     */
    public fun isCampaignForEnvironment(workspaceId: String?, isTestEnvironment: Boolean): Boolean {
        return canShowCampaignInEnvironment(workspaceId, isTestEnvironment, GlobalState.isDebugBuild())
    }

    /**
     * A null or blank notification id skips the ordering check and counts as latest. Otherwise
     * equal send times pass. For example, stored 1000 with incoming 900 gives false.
     */
    public fun isLatestNotificationWithNotificationId(context: Context,
                                                      payload: NotificationPayload): Boolean {
        val incomingNotificationId = payload.addOnFeatures.notificationId
        if (incomingNotificationId.isNullOrBlank()) {
            return true
        }
        val lastNotificationSentAt =
            PushBaseInstanceProvider.getRepositoryForInstance(context, sdkInstance).getPreviousNotificationSentTime(payload.addOnFeatures.notificationId)
        return lastNotificationSentAt <= payload.campaignAttributes.sentTime
    }
}
