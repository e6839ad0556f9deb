package com.altatix.cache

/** A snapshot of a cache's load activity: hits, loads and failures. */
data class CacheStats(
    val hits: Long,
    val loads: Long,
    val failures: Long,
)
