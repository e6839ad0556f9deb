package com.altatix.cache

/**
 * What a [DiskSpace] holds right now: live entries, their bytes, and distinct scopes.
 */
data class DiskStats(val entries: Long, val bytes: Long, val scopes: Int)
