package com.altatix.cache

import java.time.Duration

/**
 * Eviction rules for a [MemoryCache]. Reaching [maxEntries] evicts an entry.
 * [idle] drops an entry that has not been read for that long and
 * [age] drops one a set time after it was written. A null bound disables.
 */
data class MemoryPolicy(
    val maxEntries: Long,
    val idle: Duration? = null,
    val age: Duration? = null,
) {
    init {
        // Zero would store nothing, and a zero duration would expire each entry as soon as it is
        // written.
        require(maxEntries > 0) { "A cache holds at least one entry" }
        idle?.let { require(!it.isNegative && !it.isZero) { "idle must be positive" } }
        age?.let { require(!it.isNegative && !it.isZero) { "age must be positive" } }
    }
}
