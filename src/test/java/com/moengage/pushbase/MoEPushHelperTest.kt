/*
 * Checks the two payload classifiers on the MoEPushHelper singleton under Robolectric.
 * isFromMoEngagePlatform is fed both Map and Bundle payloads, and isSilentPush is checked on the
 * notification type.
 */
package com.moengage.pushbase

import android.os.Bundle
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoEPushHelperTest {
    private val helper = MoEPushHelper.getInstance()

    @Test
    fun recognisesPushesFromThePlatform() {
        assertTrue(helper.isFromMoEngagePlatform(mapOf("push_from" to "moengage")))
        // The push_from match is case-sensitive, so "MoEngage" is rejected.
        assertFalse(helper.isFromMoEngagePlatform(mapOf("push_from" to "MoEngage")))
        assertFalse(helper.isFromMoEngagePlatform(mapOf("gcm_title" to "t")))
        assertTrue(helper.isFromMoEngagePlatform(Bundle().apply { putString("push_from", "moengage") }))
        assertFalse(helper.isFromMoEngagePlatform(Bundle().apply { putString("push_from", "other") }))
        // An Int stored under push_from is not a match, even though the key is present.
        assertFalse(helper.isFromMoEngagePlatform(Bundle().apply { putInt("push_from", 1) }))
        assertTrue(helper.isSilentPush(mapOf("gcm_notificationType" to "gcm_silentNotification")))
        assertFalse(helper.isSilentPush(mapOf("gcm_notificationType" to "normal")))
        // A payload without gcm_notificationType counts as not silent.
        assertFalse(helper.isSilentPush(emptyMap()))
    }
}
