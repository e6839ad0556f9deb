package com.altatix.cache

/**
 * Stats report for a single cache. [kind] is either [Companion.MEMORY] or [Companion.DISK];
 * the optional fields stay null when they do not apply.
 */
data class CacheReport(
    val name: String,
    val kind: String,
    val entries: Long,
    val bytes: Long? = null,
    val scopes: Int? = null,
    val hits: Long? = null,
    val loads: Long? = null,
    val failures: Long? = null,
    val policy: String = "",
) {
    /**
     * [kind] should hold one of these two values, but the constructor accepts any string, so
     * callers must pass them.
     */
    companion object {
        const val MEMORY = "memory"
        const val DISK = "disk"
    }
}
