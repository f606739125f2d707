/*
 * Stand-in for the core SDK's debugger check: reports the given error, in the log, when the
 * condition holds.
 */
package com.moengage.core.internal.debugger

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

fun validate(error: Throwable, condition: () -> Boolean) {
    if (condition()) {
        Logger.print(LogLevel.ERROR, error) { "validate() : ${error.message}" }
    }
}
