/*
 * Names the push service that issued a token; FCM is the only one.
 */
package com.moengage.pushbase.model

enum class PushService {
    FCM
}

data class Token(val pushToken: String, val service: PushService)
