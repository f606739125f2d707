package com.moengage.pushbase.internal.repository

import com.moengage.pushbase.push.PushMessageListener

/**
 * State of one instance that lives as long as the process.
 */
class PushBaseCache {
    @Volatile
    var messageListener: PushMessageListener = PushMessageListener()
}
