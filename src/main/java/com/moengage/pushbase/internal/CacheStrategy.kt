package com.moengage.pushbase.internal

/**
 * Where a downloaded image is kept for reuse: in memory, or nowhere.
 */
enum class CacheStrategy {
    MEMORY,
    NONE
}
