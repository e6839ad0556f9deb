/*
 * Maps the cache_entries table through Exposed, storing each cached value as a blob together with
 * its byte count, write time and optional expiry.
 */
package com.altatix.cache

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.api.ExposedBlob

internal object CacheEntriesTable : Table("cache_entries") {
    val space: Column<String> = varchar("space", 64)
    val scope: Column<String> = varchar("scope", 2048)
    val key: Column<String> = varchar("key", 1024)
    val value: Column<ExposedBlob> = blob("value")
    val bytes: Column<Int> = integer("bytes")
    val writtenAt: Column<Long> = long("written_at")
    val expiresAt: Column<Long?> = long("expires_at").nullable()

    /**
     * At most one row can exist for each space, scope and key triple.
     */
    override val primaryKey = PrimaryKey(space, scope, key)
}
