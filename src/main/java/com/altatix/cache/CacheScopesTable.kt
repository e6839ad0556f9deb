package com.altatix.cache

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * The scope-registry table. One row per (space, scope) records the scope's [version] and the
 * time of its last read ([readAt]).
 */
object CacheScopesTable : Table("cache_scopes") {
    val space = varchar("space", 64)
    val scope = varchar("scope", 2048)
    val version = integer("version")
    val readAt = long("read_at")

    /**
     * A scope name may repeat across spaces but occurs at most once within a space.
     */
    override val primaryKey = PrimaryKey(space, scope)
}
