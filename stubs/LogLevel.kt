/*
 * Stand-in for the core SDK's LogLevel (outside code that no registry serves): the log priorities
 * this module passes to the loggers.
 */
package com.moengage.core

object LogLevel {
    const val ERROR: Int = 1
    const val INFO: Int = 3
    const val DEBUG: Int = 4
}
