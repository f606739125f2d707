/*
 * Stand-in for the core SDK's ModuleMissingError: the error reported when an optional module that
 * a payload needs is not in the app.
 */
package com.moengage.core.exceptions

class ModuleMissingError(message: String) : Exception(message)
