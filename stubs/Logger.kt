/*
 * Stand-in for the core SDK's logger: writes to the Android log, per instance (log) or
 * module-wide (print). A lower priority is more severe: 1 is an error.
 */
package com.moengage.core.internal.logger

import android.util.Log
import com.moengage.core.LogLevel

class Logger(private val instanceId: String) {

    fun log(priority: Int = LogLevel.DEBUG, throwable: Throwable? = null, message: () -> String) {
        write(priority, throwable, "$instanceId ${message()}")
    }

    companion object {
        fun print(priority: Int = LogLevel.DEBUG, throwable: Throwable? = null, message: () -> String) {
            write(priority, throwable, message())
        }

        private fun write(priority: Int, throwable: Throwable?, message: String) {
            val androidPriority = when (priority) {
                LogLevel.ERROR -> Log.ERROR
                LogLevel.INFO -> Log.INFO
                else -> Log.DEBUG
            }
            val text = if (throwable == null) message else "$message\n${Log.getStackTraceString(throwable)}"
            Log.println(androidPriority, "PushBase", text)
        }
    }
}
