package com.altatix.cache

import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.execute
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * One file, any number of [DiskSpace]s.
 */
public class DiskCache private constructor(
    private val db: SqliteDatabase,
    /** The byte budget of the whole cache, across all spaces. */
    public val maxBytes: Long,
    private val clock: () -> Long,
) : AutoCloseable {
    /**
     * SUM over no rows is NULL; COALESCE makes an empty cache 0.
     */
    public val bytes: Long
        get() = db.read { tx ->
            tx.jdbc.query("SELECT COALESCE(SUM(bytes), 0) FROM cache_entries") { row -> row.getLong(1) }
                .first()
        }

    private val spaces = ConcurrentHashMap<String, DiskSpace>()

    /**
     * The scoped area called [name], a short identifier like `"thumbs"`.
     *
     * Opening a space drops its rows that belong to another version. Within one
     * cache a name is open with only one version; asking for another version of
     * an open name is rejected.
     */
    public fun space(
        name: String,
        version: Int,
        policy: DiskPolicy = DiskPolicy(),
    ): DiskSpace {
        require(name.isNotBlank() && name.length <= 64) { "A space has a short name" }
        // computeIfAbsent creates each name once, so the stale-version delete and first sweep run
        // once per open name; a later caller with another version gets the existing space and
        // fails the check below.
        val space = spaces.computeIfAbsent(name) { createSpace(name, version, policy) }
        check(space.version == version) {
            "The space $name is open with version ${space.version}, not $version"
        }
        return space
    }

    /**
     * Drops expired entries and the idle scopes of [space], then the least
     * recently read scopes of any space until the whole file fits [maxBytes].
     * The total is read from the database, so every space in the file counts
     * towards it.
     */
    internal fun sweep(space: DiskSpace) {
        // One timestamp for every delete in this sweep.
        val now = clock()
        db.write { tx ->
            tx.jdbc.execute(
                "DELETE FROM cache_entries WHERE expires_at IS NOT NULL AND expires_at <= ?",
                now,
            )
            // With no idle policy, only expiry and the size budget apply. With now 10000 and idle
            // 3s, the cutoff is 7000.
            space.policy.idle?.let { idle ->
                val cutoff = now - idle.toMillis()
                // Only rows whose scopes are idle, plus the scope rows themselves.
                tx.jdbc.execute(
                    "DELETE FROM cache_entries WHERE space = ? AND scope IN " +
                        "(SELECT scope FROM cache_scopes WHERE space = ? AND read_at < ?)",
                    space.name, space.name, cutoff,
                )
                // Entries are deleted before scope rows because the entry delete finds idle scopes
                // through cache_scopes; reversed, those entries would stay with no scope.
                tx.jdbc.execute(
                    "DELETE FROM cache_scopes WHERE space = ? AND read_at < ?",
                    space.name, cutoff,
                )
            }
            var total = tx.jdbc.query(
                "SELECT COALESCE(SUM(bytes), 0) FROM cache_entries",
            ) { row -> row.getLong(1) }.first()
            if (total > maxBytes) {
                // Least recently read first; space and scope break equal timestamps.
                val scopes = tx.jdbc.query(
                    "SELECT s.space, s.scope, COALESCE((SELECT SUM(e.bytes) FROM " +
                        "cache_entries e WHERE e.space = s.space AND e.scope = s.scope), 0) " +
                        "FROM cache_scopes s ORDER BY s.read_at ASC, s.space, s.scope",
                ) { row -> Triple(row.getString(1), row.getString(2), row.getLong(3)) }
                for ((name, scope, size) in scopes) {
                    // Checked before each delete, so eviction stops at the first scope that brings
                    // the file within budget.
                    if (total <= maxBytes) break
                    tx.jdbc.execute("DELETE FROM cache_entries WHERE space = ? AND scope = ?", name, scope)
                    tx.jdbc.execute("DELETE FROM cache_scopes WHERE space = ? AND scope = ?", name, scope)
                    // Sizes were summed after expired and idle rows were gone in this same
                    // transaction, so subtracting keeps total current without another query.
                    total -= size
                }
            }
        }
    }

    override fun close() {
        db.close()
    }

    private fun createSpace(name: String, version: Int, policy: DiskPolicy): DiskSpace {
        // Old-version rows go first, so their bytes neither count toward the total nor push out
        // scopes of the current version.
        db.write { tx -> deleteStaleVersions(tx, name, version) }
        val space = DiskSpace(db, name, version, policy, clock, ::sweep)
        sweep(space)
        return space
    }

    private fun deleteStaleVersions(tx: JdbcTransaction, name: String, version: Int): Int {
        // As in the idle sweep, entries go before the scope rows that select them.
        tx.jdbc.execute(
            "DELETE FROM cache_entries WHERE space = ? AND scope IN " +
                "(SELECT scope FROM cache_scopes WHERE space = ? AND version <> ?)",
            name, name, version,
        )
        return tx.jdbc.execute(
            "DELETE FROM cache_scopes WHERE space = ? AND version <> ?",
            name, version,
        )
    }

    public companion object {
        /** 512 MiB. */
        public const val DEFAULT_MAX_BYTES: Long = 512L * 1024 * 1024

        public const val SWEEP_EVERY: Int = 256

        /**
         * Opens the cache at [file]. [clock] gives the current time in
         * milliseconds.
         */
        public fun open(
            file: Path,
            maxBytes: Long = DEFAULT_MAX_BYTES,
            clock: () -> Long = System::currentTimeMillis,
        ): DiskCache {
            require(maxBytes > 0) { "A cache holds something" }
            val db = try {
                usable(file)
            } catch (failure: Exception) {
                // A file that can't be used is deleted together with its WAL and
                // shared-memory files, and created anew.
                for (suffix in listOf("", "-wal", "-shm")) {
                    // For "cache.db" this removes "cache.db", "cache.db-wal" and "cache.db-shm".
                    Files.deleteIfExists(file.resolveSibling(file.fileName.toString() + suffix))
                }
                // A second failure is not caught and reaches the caller.
                usable(file)
            }
            return DiskCache(db, maxBytes, clock)
        }

        // Opens [file] and probes both tables, so a file that is not SQLite or
        // has an outdated layout fails here rather than later.
        private fun usable(file: Path): SqliteDatabase {
            val db = SqliteDatabase.open(file, SCHEMA)
            try {
                db.read { tx ->
                    tx.jdbc.query("SELECT 1 FROM cache_scopes LIMIT 1") { row -> row.getInt(1) }
                    tx.jdbc.query("SELECT space, scope, key, bytes, written_at, expires_at FROM cache_entries LIMIT 1") {
                        row -> row.getInt(4)
                    }
                }
                return db
            } catch (failure: Exception) {
                // Closing releases the file so open can delete it.
                db.close()
                throw failure
            }
        }

        private val SCHEMA = SqliteDatabase.Schema(
            version = 1,
            tables = listOf(CacheEntriesTable, CacheScopesTable),
            disposable = true,
        )
    }
}
