/*
 * Single-method fun interfaces, so callers can pass lambdas, as the permission test does.
 */
package com.moengage.pushbase.listener

import com.moengage.pushbase.model.Token

fun interface NotificationPermissionResultListener {
    fun onPermissionResult(isGranted: Boolean)
}

fun interface TokenAvailableListener {
    fun onTokenAvailable(token: Token)
}
